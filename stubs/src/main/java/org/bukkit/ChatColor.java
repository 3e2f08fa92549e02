// Stand-in for the Bukkit API's ChatColor: only the alternate colour code translation.
package org.bukkit;

public enum ChatColor {
    ;

    private static final String CODES = "0123456789abcdefklmnor";

    /** Turns altColorChar before a colour or format code into the section sign; other ones stay. */
    public static String translateAlternateColorCodes(final char altColorChar, final String textToTranslate) {
        final char[] chars = textToTranslate.toCharArray();
        for (int i = 0; i < chars.length - 1; i++) {
            if (chars[i] == altColorChar && CODES.indexOf(Character.toLowerCase(chars[i + 1])) >= 0) {
                // Bukkit also lowercases the code letter; this stub keeps its case.
                chars[i] = '\u00a7';
            }
        }
        return new String(chars);
    }
}
