/*
 * Wraps a Gson `JsonElement` as a data component value, with equality and hash code taken from
 * that element alone. A nested singleton marks a removed component and wraps `JsonNull.INSTANCE`.
 */
package net.kyori.adventure.text.serializer.gson;

import de.tordalor.bridge.libs.gson.JsonElement;
import de.tordalor.bridge.libs.gson.JsonNull;

import java.util.Objects;

import net.kyori.adventure.text.event.DataComponentValue;

import org.jspecify.annotations.Nullable;

sealed class GsonDataComponentValueImpl implements GsonDataComponentValue {
    private final JsonElement element;

    GsonDataComponentValueImpl(final JsonElement element) {
        this.element = element;
    }

    @Override
    public JsonElement element() {
        return this.element;
    }

    @Override
    public String toString() {
        return "GsonDataComponentValueImpl{" +
            "element=" + this.element +
            "}";
    }

    @Override
    public boolean equals(final @Nullable Object other) {
        if (this == other) return true;
        // Only the wrapped elements are compared, not the runtime class, so the removed marker and
        // a plain instance wrapping the same `JsonNull` are equal.
        if (!(other instanceof final GsonDataComponentValueImpl that)) return false;
        return Objects.equals(this.element, that.element);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(this.element);
    }

    static final class RemovedGsonComponentValueImpl extends GsonDataComponentValueImpl implements DataComponentValue.Removed {
        /**
         * The constructor is private, so this is the only removed-marker instance.
         */
        static final RemovedGsonComponentValueImpl INSTANCE = new RemovedGsonComponentValueImpl();

        private RemovedGsonComponentValueImpl() {
            super(JsonNull.INSTANCE);
        }
    }
}
