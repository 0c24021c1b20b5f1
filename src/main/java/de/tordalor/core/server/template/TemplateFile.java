package de.tordalor.core.server.template;

import java.io.Serializable;

/**
 * A template file's size and SHA-256 digest.
 */
public record TemplateFile(long size, String sha256) implements Serializable {
    /**
     * Fixed so that serialized instances stay readable while the record's components stay the
     * same.
     */
    private static final long serialVersionUID = 1L;
}
