/*
 * Holds one completion text offered for a console question, with an optional description that the
 * one-argument constructor leaves null.
 */
package de.tordalor.core.console.animation;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NonNull;

import org.jetbrains.annotations.Nullable;

@AllArgsConstructor
@Getter
public class AnimationCompletion {

    @NonNull
    private String completion;
    @Nullable
    private String description;

    public AnimationCompletion(@NonNull String completion) {
        this.completion = completion;
        this.description = null;
    }

}
