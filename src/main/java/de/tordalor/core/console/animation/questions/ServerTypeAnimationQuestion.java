/*
 * Question whose answer is a ServerType constant, offering PROXY and SERVER as completions.
 */
package de.tordalor.core.console.animation.questions;

import de.tordalor.core.console.animation.AnimationCompletion;
import de.tordalor.core.console.animation.AnimationQuestion;
import de.tordalor.core.server.ServerType;

public class ServerTypeAnimationQuestion extends AnimationQuestion<ServerType> {

    public ServerTypeAnimationQuestion(String key, String question) {
        super(key, question, new AnimationCompletion(ServerType.PROXY.name()), new AnimationCompletion(ServerType.SERVER.name()));
    }

    @Override
    public boolean canBeAnswered(String input) {
        try {
            // Upper-cased like parseAnswer, so any case is accepted.
            ServerType.valueOf(input.toUpperCase());
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public ServerType parseAnswer(String input) {
        // valueOf matches constant names exactly, so upper-casing lets proxy resolve to PROXY.
        // canBeAnswered accepts every constant name, not only the two offered as completions.
        return ServerType.valueOf(input.toUpperCase());
    }

}
