/*
 * Runs an ordered series of console questions and collects their answers by key. Questions are
 * queued with addQuestion, and nextQuestion returns the head after hooking a listener onto it.
 * When that question finishes, the listener moves it from the queue to finishList and fires the
 * finish listeners once the queue is empty. Answers are then read back by key from finishList
 * through casts.
 */
package de.tordalor.core.console.animation;

import de.tordalor.core.server.ServerType;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.Queue;
import java.util.function.Consumer;

import org.jetbrains.annotations.Nullable;

public class ConsoleAnimation {

    private final Queue<AnimationQuestion<?>> queue;
    private final List<Consumer<ConsoleAnimation>> onFinish, onCancel;
    /**
     * Answered questions in finish order; lookups search only this list, so a key that has not
     * been answered gives empty or null.
     */
    private final ArrayList<AnimationQuestion<?>> finishList;

    public ConsoleAnimation() {
        this.queue = new LinkedList<>();
        this.onFinish = new ArrayList<>();
        this.onCancel = new ArrayList<>();
        this.finishList = new ArrayList<>();
    }

    public ConsoleAnimation addQuestion(final AnimationQuestion<?> animationQuestion) {
        queue.add(animationQuestion);
        return this;
    }

    /**
     * Peeks without removing; the question leaves the queue only when it finishes. Calling this
     * twice for the same head adds two listeners, but the second finds nothing to remove and does
     * nothing.
     */
    public AnimationQuestion<?> nextQuestion() {
        final var next = queue.peek();

        if(next != null) next.onFinish(e -> {
            if(queue.remove(e)) {
                finishList.add(e);
                // Only the answer that empties the queue fires finish; with two questions queued,
                // the first answer just moves on to the second.
                if(queue.isEmpty()) finish();
            }
        });

        return next;
    }

    @Nullable
    public AnimationQuestion<?> peekNextQuestion() {
        return queue.peek();
    }

    public boolean isFinish() {
        return queue.isEmpty();
    }

    public void finish() {
        onFinish.forEach(t -> t.accept(this));
    }

    public void cancel() {
        onCancel.forEach(t -> t.accept(this));
    }

    public void onFinish(Consumer<ConsoleAnimation> consumer) {
        this.onFinish.add(consumer);
    }

    public void onCancel(Consumer<ConsoleAnimation> consumer) {
        this.onCancel.add(consumer);
    }

    /**
     * The cast to T is unchecked, so a type mismatch surfaces only where the caller uses the
     * value.
     */
    public <T> Optional<T> get(final String key) {
        return finishList.stream().filter(t -> t.getKey().equals(key)).map(t -> (T)t.get()).findAny();
    }

    @Nullable
    public <T> T getDirect(final String key) {
        return finishList.stream().filter(t -> t.getKey().equals(key)).map(t -> (T)t.get()).findAny().orElse(null);
    }

    /**
     * This cast is checked, so a key answered by a non-Boolean question throws ClassCastException;
     * the same holds for the other typed getters below.
     */
    @Nullable
    public Boolean getDirectBoolean(final String key) {
        return finishList.stream().filter(t -> t.getKey().equals(key)).map(t -> (Boolean)t.get()).findAny().orElse(null);
    }

    @Nullable
    public String getDirectString(final String key) {
        return finishList.stream().filter(t -> t.getKey().equals(key)).map(t -> (String) t.get()).findAny().orElse(null);
    }

    @Nullable
    public Integer getDirectInt(final String key) {
        return finishList.stream().filter(t -> t.getKey().equals(key)).map(t -> (Integer)t.get()).findAny().orElse(null);
    }

    @Nullable
    public Long getDirectLong(final String key) {
        return finishList.stream().filter(t -> t.getKey().equals(key)).map(t -> (Long)t.get()).findAny().orElse(null);
    }

    @Nullable
    public Short getDirectShort(final String key) {
        return finishList.stream().filter(t -> t.getKey().equals(key)).map(t -> (Short)t.get()).findAny().orElse(null);
    }

    @Nullable
    public Byte getDirectByte(final String key) {
        return finishList.stream().filter(t -> t.getKey().equals(key)).map(t -> (Byte)t.get()).findAny().orElse(null);
    }

    @Nullable
    public ServerType getDirectServerType(final String key) {
        return finishList.stream().filter(t -> t.getKey().equals(key)).map(t -> (ServerType) t.get()).findAny().orElse(null);
    }

}
