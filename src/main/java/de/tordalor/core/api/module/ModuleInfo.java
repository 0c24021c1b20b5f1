package de.tordalor.core.api.module;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NonNull;

/**
 * The four keys of a module's module.json; mainClass is the CloudModule subclass to load.
 */
@Getter
@AllArgsConstructor
public class ModuleInfo {

    /**
     * Every key is required: the generated constructor rejects null for any of them.
     */
    @NonNull private final String name;
    @NonNull private final String mainClass;
    @NonNull private final String version;
    @NonNull private final String author;

}
