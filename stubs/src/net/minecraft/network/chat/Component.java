package net.minecraft.network.chat;

/**
 * Stand-in for Minecraft's Component: here only plain text.
 */
@FunctionalInterface
public interface Component {

    String getString();

    static Component literal(String text) {
        return () -> text;
    }
}
