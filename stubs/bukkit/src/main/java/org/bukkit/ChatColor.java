/* Stand-in for the Bukkit API type org.bukkit.ChatColor: only the members this project calls. */
package org.bukkit;

import java.util.regex.Pattern;

/** Section-sign colour and format codes. */
public final class ChatColor {

    private static final Pattern CODE = Pattern.compile("(?i)\u00a7[0-9A-FK-ORX]");

    private ChatColor() {
    }

    /** The text without its colour and format codes; null stays null. */
    public static String stripColor(String input) {
        return input == null ? null : CODE.matcher(input).replaceAll("");
    }
}
