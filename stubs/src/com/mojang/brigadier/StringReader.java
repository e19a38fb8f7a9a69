package com.mojang.brigadier;

/**
 * Stand-in for Brigadier's StringReader: a cursor over one command line.
 */
public class StringReader {

    private final String string;
    private int cursor;

    public StringReader(String string) {
        this.string = string;
    }

    public boolean canRead() {
        return cursor < string.length();
    }

    public char peek() {
        return string.charAt(cursor);
    }

    public void skip() {
        cursor++;
    }

    public int getCursor() {
        return cursor;
    }

    public void setCursor(int cursor) {
        this.cursor = cursor;
    }

    public String getString() {
        return string;
    }

    public String getRemaining() {
        return string.substring(cursor);
    }

    /**
     * Reads letters, digits and "_-.+" up to the first other character.
     */
    public String readUnquotedString() {
        int start = cursor;
        while (canRead() && (Character.isLetterOrDigit(peek()) || "_-.+".indexOf(peek()) >= 0)) {
            skip();
        }
        return string.substring(start, cursor);
    }

    /**
     * Reads up to the next space or the end of the line.
     */
    public String readWord() {
        int start = cursor;
        while (canRead() && peek() != ' ') {
            skip();
        }
        return string.substring(start, cursor);
    }
}
