/*
 * Integer question with optional inclusive bounds, set through chainable setters; canBeAnswered
 * enforces the bounds, while parseAnswer only converts the text.
 */
package de.tordalor.core.console.animation.questions;

import de.tordalor.core.console.animation.AnimationCompletion;
import de.tordalor.core.console.animation.AnimationQuestion;

public class IntegerAnimationQuestion extends AnimationQuestion<Integer> {

    private int minValue;
    private int maxValue;

    /**
     * These flags record whether a bound was set, because an unset int bound would otherwise read
     * as 0.
     */
    private boolean hasMinValue;
    private boolean hasMaxValue;

    public IntegerAnimationQuestion(String key, String question, AnimationCompletion... completions) {
        super(key, question, completions);
    }

    public IntegerAnimationQuestion setMinValue(int minValue) {
        this.minValue = minValue;
        this.hasMinValue = true;
        return this;
    }

    public IntegerAnimationQuestion setMaxValue(int maxValue) {
        this.maxValue = maxValue;
        this.hasMaxValue = true;
        return this;
    }

    @Override
    public boolean canBeAnswered(String input) {
        try {
            int value = Integer.parseInt(input);
            // Each bound applies only when its flag is set; for example, min 1 and max 10 reject 0
            // and 11 but accept 10.
            return (!hasMinValue || value >= minValue) && (!hasMaxValue || value <= maxValue);
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public Integer parseAnswer(String input) {
        return Integer.parseInt(input);
    }

}
