/* Stand-in for Brigadier's com.mojang.brigadier.builder.LiteralArgumentBuilder: only the members this project calls. */
package com.mojang.brigadier.builder;

/** A node matched by one fixed word. */
public final class LiteralArgumentBuilder<S> extends ArgumentBuilder<S, LiteralArgumentBuilder<S>> {
    private final String literal;

    private LiteralArgumentBuilder(String literal) {
        this.literal = literal;
    }

    public static <S> LiteralArgumentBuilder<S> literal(String name) {
        return new LiteralArgumentBuilder<>(name);
    }

    public String getLiteral() {
        return literal;
    }

    @Override protected LiteralArgumentBuilder<S> getThis() {
        return this;
    }
}
