/*
 * Builds a Paper command sender whose Adventure feedback components are flattened to plain text
 * and passed to output. Adventure types are referenced only here, and BukkitPlatform calls this
 * only when the factory was found.
 */
package dev.caldevik.bukkit;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;

final class PaperCommands {

    private PaperCommands() {
    }

    static CommandSender capturing(Method createCommandSender, Consumer<String> output) throws Throwable {
        Consumer<Component> feedback = message ->
            output.accept(PlainTextComponentSerializer.plainText().serialize(message));

        try {
            return (CommandSender) createCommandSender.invoke(Bukkit.getServer(), feedback);
        } catch (InvocationTargetException e) {
            // Rethrows the factory's own exception rather than the reflective wrapper.
            throw e.getCause();
        }
    }
}
