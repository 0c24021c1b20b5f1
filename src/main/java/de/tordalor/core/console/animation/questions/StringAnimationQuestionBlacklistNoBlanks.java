/*
 * Text question that rejects blacklisted input and any input containing a space, storing accepted
 * input unchanged.
 */
package de.tordalor.core.console.animation.questions;

import de.tordalor.core.console.animation.AnimationCompletion;
import de.tordalor.core.console.animation.AnimationQuestion;

import java.util.List;

public class StringAnimationQuestionBlacklistNoBlanks extends AnimationQuestion<String> {

    private final List<String> blackList;

    public StringAnimationQuestionBlacklistNoBlanks(String key, String question, AnimationCompletion[] completions, String... blackList) {
        super(key, question, completions);
        // List.of copies the array and throws on null entries; the List constructor keeps the
        // caller's list as given.
        this.blackList = List.of(blackList);
    }

    public StringAnimationQuestionBlacklistNoBlanks(String key, String question, AnimationCompletion[] completions, List<String> blackList) {
        super(key, question, completions);
        this.blackList = blackList;
    }

    @Override
    public boolean canBeAnswered(String input) {
        // Only the space character counts, so tabs pass; my server fails, while my_server passes
        // unless it is blacklisted.
        return !blackList.contains(input) && !input.contains(" ");
    }

    @Override
    public String parseAnswer(String input) {
        return input;
    }

}
