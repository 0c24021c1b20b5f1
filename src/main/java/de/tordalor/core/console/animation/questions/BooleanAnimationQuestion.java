/*
 * Yes/no question that offers true and false as completions.
 */
package de.tordalor.core.console.animation.questions;

import de.tordalor.core.console.animation.AnimationCompletion;
import de.tordalor.core.console.animation.AnimationQuestion;

public class BooleanAnimationQuestion extends AnimationQuestion<Boolean> {

    public BooleanAnimationQuestion(String key, String question) {
        super(key, question, new AnimationCompletion("true"), new AnimationCompletion("false"));
    }

    @Override
    public boolean canBeAnswered(String input) {
        // Accepts only those two words, in any case; Boolean.parseBoolean also ignores case, so
        // for example TRUE parses to true.
        return input.equalsIgnoreCase("true") || input.equalsIgnoreCase("false");
    }

    @Override
    public Boolean parseAnswer(String input) {
        return Boolean.parseBoolean(input);
    }

}
