/*
 * Outcome of a ModuleApi action: a status plus an optional message or JSON payload, built through
 * the static factories. Each factory sets at most one of message and data, and ok with neither.
 * Because ok is overloaded for JsonElement and String, a bare ok(null) does not compile and needs
 * a cast.
 */
package de.tordalor.core.api.module;

import de.tordalor.bridge.libs.gson.JsonElement;

import lombok.NonNull;

import org.jetbrains.annotations.Nullable;

public record ModuleApiResult(@NonNull Status status, @Nullable String message, @Nullable JsonElement data) {

    public static ModuleApiResult ok() {
        return new ModuleApiResult(Status.OK, null, null);
    }

    public static ModuleApiResult ok(JsonElement data) {
        return new ModuleApiResult(Status.OK, null, data);
    }

    public static ModuleApiResult ok(String message) {
        return new ModuleApiResult(Status.OK, message, null);
    }

    public static ModuleApiResult accepted(String message) {
        return new ModuleApiResult(Status.ACCEPTED, message, null);
    }

    public static ModuleApiResult notFound(String message) {
        return new ModuleApiResult(Status.NOT_FOUND, message, null);
    }

    public static ModuleApiResult conflict(String message) {
        return new ModuleApiResult(Status.CONFLICT, message, null);
    }

    public static ModuleApiResult invalid(String message) {
        return new ModuleApiResult(Status.INVALID, message, null);
    }

    /**
     * ACCEPTED counts as success together with OK; NOT_FOUND, CONFLICT and INVALID do not.
     */
    public boolean isSuccess() {
        return this.status == Status.OK || this.status == Status.ACCEPTED;
    }

    public enum Status {
        OK, ACCEPTED, NOT_FOUND, CONFLICT, INVALID
    }

}
