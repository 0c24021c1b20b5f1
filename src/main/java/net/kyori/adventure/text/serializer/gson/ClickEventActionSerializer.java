/*
 * Holds the single shared Gson adapter for click event actions, built from
 * `ClickEvent.Action.NAMES`.
 */
package net.kyori.adventure.text.serializer.gson;

import de.tordalor.bridge.libs.gson.TypeAdapter;

import net.kyori.adventure.text.event.ClickEvent;

final class ClickEventActionSerializer {
  static final TypeAdapter<ClickEvent.Action<?>> INSTANCE = IndexedSerializer.lenient("click action", ClickEvent.Action.NAMES);

  private ClickEventActionSerializer() {
  }
}
