/*
 * Base for a typed console question: a subclass decides in canBeAnswered whether raw input fits
 * and converts it in parseAnswer. Callers register finish listeners, then call finish with input,
 * which parses it, stores the answer and notifies the listeners in list order with this question.
 */
package de.tordalor.core.console.animation;

import de.tordalor.bridge.libs.netty.util.internal.shaded.org.jctools.queues.MessagePassingQueue.Consumer;
import de.tordalor.core.console.Color;

import java.util.ArrayList;
import java.util.List;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NonNull;

import org.jetbrains.annotations.Nullable;

@Getter
public abstract class AnimationQuestion<T> {

    @NonNull
    private final String key;
    @NonNull
    private final String question;
    @Nullable
    private final AnimationCompletion[] completions;
    @Getter(AccessLevel.PRIVATE)
    private List<Consumer<AnimationQuestion<T>>> consumers;
    @Getter private T answer;

    public AnimationQuestion(@NonNull String key, @NonNull String question, @Nullable AnimationCompletion... completions) {
        this.key = key;
        this.question = question;
        this.completions = completions;
        this.consumers = new ArrayList<>();
    }

    public void onFinish(Consumer<AnimationQuestion<T>> consumer) {
        this.consumers.add(consumer);
    }

    /**
     * Inserts at index 0, so this listener runs before every one registered earlier.
     */
    public void onFinishFirst(Consumer<AnimationQuestion<T>> consumer) {
        this.consumers.add(0, consumer);
    }

    /**
     * Check if the Input String could be parsed to a T Object
     * @param input: Answer
     * @return boolean
     */
    public abstract boolean canBeAnswered(String input);

    /**
     * Parse the Input String to T Object for {@link AnimationQuestion<T>#answer}
     * @param input: Answer
     * @return T
     */
    public abstract T parseAnswer(String input);

    /**
     * Lombok skips its own getter because this method exists, so callers always get the text
     * wrapped in the INFO and RESET codes.
     */
    public final String getQuestion() {
        return Color.INFO + question + Color.RESET;
    }

    /**
     * Does not call canBeAnswered itself; if parsing throws, the earlier answer stays and no
     * listener runs.
     */
    public void finish(String input) {
        this.answer = parseAnswer(input);
        consumers.forEach(t -> t.accept(this));
    }

    public T get() {
        return answer;
    }

}
