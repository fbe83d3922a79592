// Stand-in for Mojang's com.mojang.brigadier.StringReader: a cursor over command input.
package com.mojang.brigadier;

import java.util.function.Function;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class StringReader {
    private final String string;
    private int cursor;

    public StringReader(String string) {
        this.string = string;
    }

    public String getString() {
        return string;
    }

    public int getCursor() {
        return cursor;
    }

    public void setCursor(int cursor) {
        this.cursor = cursor;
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

    public static boolean isAllowedInUnquotedString(char c) {
        return c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z'
                || c == '_' || c == '-' || c == '.' || c == '+';
    }

    public int readInt() throws CommandSyntaxException {
        // The digit set here has no '.', so "1.5" reads as 1 and leaves ".5", which the dispatcher
        // then rejects as trailing data. Brigadier's readInt also accepts '.', reads "1.5" whole
        // and fails with an invalid-integer error.
        return readNumber("0123456789-", Integer::parseInt, "integer");
    }

    public double readDouble() throws CommandSyntaxException {
        return readNumber("0123456789.-", Double::parseDouble, "double");
    }

    /**
     * Reads the run of allowed characters as a number of that kind; on failure the cursor goes
     * back to where the number started.
     */
    private <T> T readNumber(String allowed, Function<String, T> parser, String kind) throws CommandSyntaxException {
        int start = cursor;
        while (canRead() && allowed.indexOf(peek()) >= 0) {
            skip();
        }
        String number = string.substring(start, cursor);
        try {
            return parser.apply(number);
        } catch (NumberFormatException e) {
            cursor = start;
            throw CommandSyntaxException.at(this, number.isEmpty() ? "Expected " + kind : "Invalid " + kind + " '" + number + "'");
        }
    }

    public String readUnquotedString() {
        int start = cursor;
        while (canRead() && isAllowedInUnquotedString(peek())) {
            skip();
        }
        return string.substring(start, cursor);
    }
}
