/*
 * Maps each console level to an ANSI foreground escape, keeping a 24-bit RGB form and an 8-bit
 * palette form; toString picks one for the whole run from the OS name, so concatenating a constant
 * into text switches the color.
 */
package de.tordalor.core.console;

import java.util.Locale;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public enum Color {
    RESET("\u001b[0m", "\u001b[0m"),
    ERROR("\u001B[38;2;181;60;60m", "\u001b[38;5;9m"),
    WARN(fromHex("#ffff33"), "\u001b[38;5;11m"),
    MAIN("\u001B[38;2;227;50;186m", "\u001b[38;5;15m"),
    INFO(fromHex("#99ff99"), "\u001b[38;5;82m"),
    DEBUG(fromHex("#99ff99"), "\u001b[38;5;82m"),
    HIGHLIGHT("\u001B[38;2;50;203;227m", "\u001b[38;5;10m");


    private final String ansiCode;
    private final String ansiCode8Bit;


    private static final boolean use8Bit;
    static {
        String osName = System.getProperty("os.name", "generic").toLowerCase(Locale.ENGLISH);
        // Any OS name containing "nux" gets the 8-bit codes, every other name the RGB ones.
        use8Bit = (osName.contains("nux"));
    }


    public static String fromRGB(int r, int g, int b) {
        return "\u001b[38;2;" + r + ";" + g + ";" + b + "m";
    }

    /**
     * The # is optional and exactly six hex digits are read, so "#ffff33" gives 255, 255, 51.
     */
    public static String fromHex(String hex) {
        hex = hex.replace("#", "");
        Integer r = Integer.valueOf(hex.substring(0, 2), 16);
        Integer g = Integer.valueOf(hex.substring(2, 4), 16);
        Integer b = Integer.valueOf(hex.substring(4, 6), 16);
        return fromRGB(r, g, b);
    }

    @Override
    public String toString() {
        return use8Bit ? ansiCode8Bit : ansiCode;
    }
}
