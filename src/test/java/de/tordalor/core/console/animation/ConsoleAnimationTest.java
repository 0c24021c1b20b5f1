/*
 * Exercises ConsoleAnimation and its question types without a console. The answer helper feeds
 * input to the head question the way the console would. Collected answers are read back by key
 * through typed getters, and the finish and cancel listeners are checked to run only in their own
 * case.
 */
package de.tordalor.core.console.animation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.tordalor.core.console.animation.questions.BooleanAnimationQuestion;
import de.tordalor.core.console.animation.questions.IntegerAnimationQuestion;
import de.tordalor.core.console.animation.questions.LongAnimationQuestion;
import de.tordalor.core.console.animation.questions.ServerTypeAnimationQuestion;
import de.tordalor.core.console.animation.questions.StringAnimationQuestionBlacklist;
import de.tordalor.core.console.animation.questions.StringAnimationQuestionBlacklistNoBlanks;
import de.tordalor.core.console.animation.questions.StringAnimationQuestionWhitelist;
import de.tordalor.core.server.ServerType;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ConsoleAnimationTest {

    /** Answers the head question the way the console does: a rejected answer leaves it asked again. */
    private static boolean answer(ConsoleAnimation animation, String input) {
        // nextQuestion gives the head question; calling finish on it moves the animation to the
        // next one.
        AnimationQuestion<?> question = animation.nextQuestion();
        if (!question.canBeAnswered(input)) return false;
        question.finish(input);
        return true;
    }

    @Test
    void answersAreCollectedByKeyAndFinishRunsOnce() {
        ConsoleAnimation animation = new ConsoleAnimation()
            .addQuestion(new StringAnimationQuestionBlacklistNoBlanks("name", "Name?", null, List.of("Lobby")))
            .addQuestion(new ServerTypeAnimationQuestion("type", "Type?"))
            .addQuestion(new IntegerAnimationQuestion("memory", "Memory?").setMinValue(512).setMaxValue(4096))
            .addQuestion(new BooleanAnimationQuestion("static", "Static?"));
        List<ConsoleAnimation> finished = new ArrayList<>();
        animation.onFinish(finished::add);

        // Traced per question: "Lobby" is blacklisted and "Game Server" contains a blank, so both
        // are rejected and "Game" is taken. "minigame" is no server type, but "proxy" is accepted
        // in lower case. The memory range 512 to 4096 is inclusive, so 511 and 4097 fail and 4096
        // passes. The boolean question refuses "yes" and takes "TRUE".
        assertFalse(answer(animation, "Lobby"));
        assertFalse(answer(animation, "Game Server"));
        assertTrue(answer(animation, "Game"));
        assertFalse(answer(animation, "minigame"));
        assertTrue(answer(animation, "proxy"));
        assertFalse(answer(animation, "511"));
        assertFalse(answer(animation, "4097"));
        assertTrue(answer(animation, "4096"));
        assertFalse(answer(animation, "yes"));
        assertTrue(answer(animation, "TRUE"));

        assertTrue(animation.isFinish());
        // The finish listener ran exactly once and got the animation itself.
        assertEquals(List.of(animation), finished);
        assertEquals("Game", animation.getDirectString("name"));
        assertEquals(ServerType.PROXY, animation.getDirectServerType("type"));
        assertEquals(4096, animation.getDirectInt("memory"));
        assertEquals(Boolean.TRUE, animation.getDirectBoolean("static"));
        // An unknown key gives an empty result from get and null from getDirect.
        assertTrue(animation.get("unknown").isEmpty());
        assertNull(animation.getDirect("unknown"));
    }

    @Test
    void listsAndNumbersRejectWhatTheyMust() {
        // The plain blacklist refuses only exact entries, so "a b" passes even though it contains
        // "a".
        assertFalse(new StringAnimationQuestionBlacklist("k", "q", null, "a", "b").canBeAnswered("a"));
        assertTrue(new StringAnimationQuestionBlacklist("k", "q", null, "a", "b").canBeAnswered("a b"));
        assertTrue(new StringAnimationQuestionWhitelist("k", "q", "a", "b").canBeAnswered("b"));
        assertFalse(new StringAnimationQuestionWhitelist("k", "q", "a", "b").canBeAnswered("c"));
        // 99999999999999999999 is beyond the long range and 3000000000 is beyond the int maximum
        // of 2147483647; both are rejected, not accepted as wrapped numbers.
        assertFalse(new LongAnimationQuestion("k", "q").canBeAnswered("99999999999999999999"));
        assertFalse(new IntegerAnimationQuestion("k", "q").canBeAnswered("3000000000"));
    }

    @Test
    void cancelRunsTheCancelListeners() {
        ConsoleAnimation animation = new ConsoleAnimation().addQuestion(new BooleanAnimationQuestion("k", "q"));
        List<String> events = new ArrayList<>();
        animation.onCancel(cancelled -> events.add("cancel"));
        animation.onFinish(done -> events.add("finish"));
        // Cancelling runs only the cancel listener, and the animation does not count as finished.
        animation.cancel();
        assertEquals(List.of("cancel"), events);
        assertFalse(animation.isFinish());
    }
}
