/*
 * Text question that rejects input equal to a blacklist entry and stores any other input
 * unchanged.
 */
package de.tordalor.core.console.animation.questions;

import de.tordalor.core.console.animation.AnimationCompletion;
import de.tordalor.core.console.animation.AnimationQuestion;

import java.util.List;

public class StringAnimationQuestionBlacklist extends AnimationQuestion<String> {

    private final List<String> blackList;

    public StringAnimationQuestionBlacklist(String key, String question, AnimationCompletion[] completions, String... blackList) {
        super(key, question, completions);
        // List.of copies the array into an immutable list and throws on null entries, while the
        // List constructor keeps the caller's list, so later changes to that list affect the
        // checks.
        this.blackList = List.of(blackList);
    }

    public StringAnimationQuestionBlacklist(String key, String question, AnimationCompletion[] completions, List<String> blackList) {
        super(key, question, completions);
        this.blackList = blackList;
    }

    @Override
    public boolean canBeAnswered(String input) {
        // Matching is exact and case-sensitive; with blacklist admin, Admin passes.
        return !blackList.contains(input);
    }

    @Override
    public String parseAnswer(String input) {
        return input;
    }

}
