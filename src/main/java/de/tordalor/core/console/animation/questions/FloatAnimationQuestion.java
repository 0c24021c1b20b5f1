/*
 * Question whose answer is a float; input is accepted exactly when Float.parseFloat succeeds.
 */
package de.tordalor.core.console.animation.questions;

import de.tordalor.core.console.animation.AnimationCompletion;
import de.tordalor.core.console.animation.AnimationQuestion;

public class FloatAnimationQuestion extends AnimationQuestion<Float> {

    public FloatAnimationQuestion(String key, String question, AnimationCompletion... completions) {
        super(key, question, completions);
    }

    @Override
    public boolean canBeAnswered(String input) {
        try {
            // Out-of-range values such as 1e40 parse to Infinity instead of failing, so they are
            // accepted.
            Float.parseFloat(input);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public Float parseAnswer(String input) {
        return Float.parseFloat(input);
    }

}
