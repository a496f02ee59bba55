/*
 * Stand-in for the engine's location inside a named piece of text.
 */
package com.melnodor.sb.util;

public class TextLocation extends Location {
    private final String text;

    public TextLocation(String text, int line, int column) {
        super(line, column);
        this.text = text;
    }


    @Override
    public String toString() {
        return text + (isNowhere() ? "" : " " + super.toString());
    }
}
