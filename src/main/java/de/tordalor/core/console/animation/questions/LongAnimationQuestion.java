/*
 * Question whose answer is a long; input is accepted when Long.parseLong succeeds.
 */
package de.tordalor.core.console.animation.questions;

import de.tordalor.core.console.animation.AnimationCompletion;
import de.tordalor.core.console.animation.AnimationQuestion;

public class LongAnimationQuestion extends AnimationQuestion<Long> {

    public LongAnimationQuestion(String key, String question, AnimationCompletion... completions) {
        super(key, question, completions);
    }

    @Override
    public boolean canBeAnswered(String input) {
        try {
            // Decimal only; text with a fraction or beyond the long range throws and is rejected.
            Long.parseLong(input);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public Long parseAnswer(String input) {
        return Long.parseLong(input);
    }

}
