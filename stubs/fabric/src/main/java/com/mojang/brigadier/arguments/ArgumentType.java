/* Stand-in for Brigadier's com.mojang.brigadier.arguments.ArgumentType: only the members this project calls. */
package com.mojang.brigadier.arguments;

/** How an argument reads its value; here every argument takes the rest of the line. */
public interface ArgumentType<T> {
    T parse(String rest);
}
