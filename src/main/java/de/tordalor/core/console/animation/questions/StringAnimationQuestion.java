/*
 * Free-text question: every input, including an empty line, is accepted and stored unchanged.
 */
package de.tordalor.core.console.animation.questions;

import de.tordalor.core.console.animation.AnimationCompletion;
import de.tordalor.core.console.animation.AnimationQuestion;

public class StringAnimationQuestion extends AnimationQuestion<String> {

    public StringAnimationQuestion(String key, String question, AnimationCompletion... completions) {
        super(key, question, completions);
    }

    @Override
    public boolean canBeAnswered(String input) {
        // There is no check, so the answer is whatever text finish receives.
        return true;
    }

    @Override
    public String parseAnswer(String input) {
        return input;
    }

}
