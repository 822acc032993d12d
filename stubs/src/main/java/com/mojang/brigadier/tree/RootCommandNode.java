/*
 * Stand-in for Brigadier's RootCommandNode, written for the stand-in; not copied or recalled from
 * Mojang's source.
 */
package com.mojang.brigadier.tree;

public class RootCommandNode<S> extends CommandNode<S> {
    public RootCommandNode() {
        super(null, s -> true, null);
    }

    @Override
    public String getName() {
        return "";
    }
}
