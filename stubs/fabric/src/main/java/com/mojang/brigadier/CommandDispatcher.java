/* Stand-in for Brigadier's com.mojang.brigadier.CommandDispatcher: only the members this project calls. */
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The registered command trees, and the walk that runs a line through them. */
public final class CommandDispatcher<S> {
    private final List<ArgumentBuilder<S, ?>> roots = new ArrayList<>();

    public void register(LiteralArgumentBuilder<S> command) {
        roots.add(command);
    }

    /** Runs the command {@code input} names, e.g. {@code caldevik reload}. */
    public int execute(String input, S source) throws CommandSyntaxException {
        Map<String, Object> arguments = new HashMap<>();
        Command<S> command = find(roots, input.trim(), arguments);
        if (command == null) throw new CommandSyntaxException("Unknown or incomplete command");
        return command.run(new CommandContext<>(source, arguments));
    }

    private Command<S> find(List<ArgumentBuilder<S, ?>> nodes, String input, Map<String, Object> arguments) {
        // Children are tried in the order they were added, and the first that yields a command
        // wins; Brigadier takes a matching literal ahead of argument nodes, whatever the order.
        for (ArgumentBuilder<S, ?> node : nodes) {
            String rest;
            if (node instanceof LiteralArgumentBuilder<?> literal) {
                String word = input.split(" ", 2)[0];
                if (!word.equals(literal.getLiteral())) continue;
                rest = input.substring(word.length()).trim();
            } else {
                RequiredArgumentBuilder<?, ?> argument = (RequiredArgumentBuilder<?, ?>) node;
                if (input.isEmpty()) continue;
                arguments.put(argument.getName(), argument.getType().parse(input));
                rest = "";
            }
            Command<S> found = rest.isEmpty() ? node.getCommand() : find(node.getArguments(), rest, arguments);
            if (found != null) return found;
        }
        return null;
    }
}
