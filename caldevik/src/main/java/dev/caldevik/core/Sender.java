package dev.caldevik.core;

/** Whoever ran {@code /caldevik}, as far as the core needs to know them. */
public interface Sender {
    boolean hasPermission(String permission);

    void sendMessage(String message);
}
