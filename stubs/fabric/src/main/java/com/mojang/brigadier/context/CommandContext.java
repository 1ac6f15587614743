/* Stand-in for Brigadier's com.mojang.brigadier.context.CommandContext: only the members this project calls. */
package com.mojang.brigadier.context;

import java.util.Map;

/** The source of a command being run and its parsed arguments. */
public final class CommandContext<S> {
    private final S source;
    private final Map<String, Object> arguments;

    public CommandContext(S source, Map<String, Object> arguments) {
        this.source = source;
        this.arguments = arguments;
    }

    public S getSource() {
        return source;
    }

    public <V> V getArgument(String name, Class<V> type) {
        // A missing argument gives null here; Brigadier throws IllegalArgumentException.
        return type.cast(arguments.get(name));
    }
}
