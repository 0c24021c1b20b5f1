/*
 * Question whose answer is a double; input is accepted exactly when Double.parseDouble succeeds,
 * so the later parse cannot fail on it.
 */
package de.tordalor.core.console.animation.questions;

import de.tordalor.core.console.animation.AnimationCompletion;
import de.tordalor.core.console.animation.AnimationQuestion;

public class DoubleAnimationQuestion extends AnimationQuestion<Double> {

    public DoubleAnimationQuestion(String key, String question, AnimationCompletion... completions) {
        super(key, question, completions);
    }

    @Override
    public boolean canBeAnswered(String input) {
        try {
            // Forms such as 1e3, NaN or Infinity are accepted too; any exception, including one
            // for null input, yields false.
            Double.parseDouble(input);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public Double parseAnswer(String input) {
        return Double.parseDouble(input);
    }

}
