/*
 * Text question that accepts only input exactly equal to a whitelist entry, offering each entry as
 * a completion.
 */
package de.tordalor.core.console.animation.questions;

import de.tordalor.core.console.animation.AnimationCompletion;
import de.tordalor.core.console.animation.AnimationQuestion;

import java.util.Arrays;
import java.util.List;

public class StringAnimationQuestionWhitelist extends AnimationQuestion<String> {

    private final List<String> whiteList;

    public StringAnimationQuestionWhitelist(String key, String question, String... whiteList) {
        // Each entry becomes a completion without description, so the suggestions shown match
        // exactly what canBeAnswered accepts.
        super(key, question, Arrays.stream(whiteList).map(AnimationCompletion::new).toArray(AnimationCompletion[]::new));
        this.whiteList = List.of(whiteList);
    }

    public StringAnimationQuestionWhitelist(String key, String question, List<String> whiteList) {
        super(key, question, whiteList.stream().map(AnimationCompletion::new).toArray(AnimationCompletion[]::new));
        this.whiteList = whiteList;
    }

    @Override
    public boolean canBeAnswered(String input) {
        // Equality is case-sensitive; with whitelist lobby, Lobby is rejected.
        return whiteList.contains(input);
    }

    @Override
    public String parseAnswer(String input) {
        return input;
    }

}
