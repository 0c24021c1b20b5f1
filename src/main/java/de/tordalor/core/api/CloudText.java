/*
 * Converts text that may mix legacy '&' or '§' color codes with MiniMessage tags into an Adventure
 * component. Each known code is first rewritten as a hex color tag, then the result goes through
 * one shared MiniMessage parser; toJson serialises that component with the Gson serializer.
 */
package de.tordalor.core.api;

import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;

public final class CloudText {

	private static final MiniMessage MINI_MESSAGE = MiniMessage.miniMessage();

	/**
	 * Keys are lowercase only; replaceColorCodes lowercases the code character before lookup.
	 */
	private static final Map<Character, String> COLORS = Map.ofEntries(
			Map.entry('0', "#000000"),
			Map.entry('1', "#0000aa"),
			Map.entry('2', "#00aa00"),
			Map.entry('3', "#00aaaa"),
			Map.entry('4', "#aa0000"),
			Map.entry('5', "#aa00aa"),
			Map.entry('6', "#ffaa00"),
			Map.entry('7', "#aaaaaa"),
			Map.entry('8', "#555555"),
			Map.entry('9', "#5555ff"),
			Map.entry('a', "#55ff55"),
			Map.entry('b', "#55ffff"),
			Map.entry('c', "#ff5555"),
			Map.entry('d', "#ff55ff"),
			Map.entry('e', "#ffff55"),
			Map.entry('f', "#ffffff")
	);

	private CloudText() {
	}

	public static Component parse(String text) {
		// Null is read as empty text, since replaceColorCodes would throw a NullPointerException
		// on it.
		return MINI_MESSAGE.deserialize(replaceColorCodes(text == null ? "" : text));
	}

	public static String toJson(String text) {
		return GsonComponentSerializer.gson().serialize(parse(text));
	}

	public static String replaceColorCodes(String text) {
		StringBuilder result = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char current = text.charAt(i);
			String color;
			// A marker that is the last character, or that is followed by a character not in
			// COLORS, is copied unchanged. Example: "&Ahi" becomes "<#55ff55>hi", while "&zhi"
			// stays as it is.
			if ((current == '&' || current == '§') && i + 1 < text.length()
					&& (color = COLORS.get(Character.toLowerCase(text.charAt(i + 1)))) != null) {
				result.append('<').append(color).append('>');
				i++;
			} else {
				result.append(current);
			}
		}
		return result.toString();
	}

}
