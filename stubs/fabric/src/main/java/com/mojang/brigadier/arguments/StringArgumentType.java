/* Stand-in for Brigadier's com.mojang.brigadier.arguments.StringArgumentType: only the members this project calls. */
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;

/** A string argument; only the greedy kind, which takes the rest of the line. */
public final class StringArgumentType implements ArgumentType<String> {
    private StringArgumentType() {}

    public static StringArgumentType greedyString() {
        return new StringArgumentType();
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    @Override public String parse(String rest) {
        return rest;
    }
}
