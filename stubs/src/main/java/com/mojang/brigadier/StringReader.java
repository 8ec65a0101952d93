// Stand-in for Brigadier's com.mojang.brigadier.StringReader: walks a command line word by word.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public final class StringReader {
    private final String input;
    private int cursor;

    public StringReader(String input) { this.input = input; }

    public boolean canRead() { return cursor < input.length(); }
    public int getCursor() { return cursor; }
    public void setCursor(int cursor) { this.cursor = cursor; }
    public String getRemaining() { return input.substring(cursor); }

    public void skipWhitespace() {
        while (canRead() && input.charAt(cursor) == ' ') cursor++;
    }

    /** Reads up to the next space. */
    public String readUnquotedString() {
        // Reading stops only at a space; Brigadier also stops at any character other than letters,
        // digits, _ - . or +.
        int start = cursor;
        while (canRead() && input.charAt(cursor) != ' ') cursor++;
        return input.substring(start, cursor);
    }

    /** Reads a "quoted string" (with \" and \\ escapes) or a plain word. */
    public String readString() throws CommandSyntaxException {
        if (!canRead() || input.charAt(cursor) != '"') return readUnquotedString();
        cursor++;
        StringBuilder out = new StringBuilder();
        while (canRead()) {
            char c = input.charAt(cursor++);
            if (c == '\\' && canRead()) {
                out.append(input.charAt(cursor++));
            } else if (c == '"') {
                return out.toString();
            } else {
                out.append(c);
            }
        }
        throw new CommandSyntaxException("Unclosed quoted string");
    }
}
