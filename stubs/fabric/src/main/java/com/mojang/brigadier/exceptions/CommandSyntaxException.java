/* Stand-in for Brigadier's com.mojang.brigadier.exceptions.CommandSyntaxException: only the members this project calls. */
package com.mojang.brigadier.exceptions;

/** A command line that names no command. */
public class CommandSyntaxException extends Exception {
    /**
     * Brigadier's constructor takes an exception type and a Message.
     */
    public CommandSyntaxException(String message) {
        super(message);
    }
}
