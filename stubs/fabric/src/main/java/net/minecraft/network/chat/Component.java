/* Stand-in for Minecraft's net.minecraft.network.chat.Component: only the members this project calls. */
package net.minecraft.network.chat;

/** A chat message; here always plain text. */
public final class Component {
    private final String text;

    private Component(String text) {
        this.text = text;
    }

    public static Component literal(String text) {
        return new Component(text);
    }

    public String getString() {
        return text;
    }
}
