/* Stand-in for CharFilter (origin not served): the characters a text field refuses: emoji and
 * other pictographic symbols (their surrogate halves included), control, format and private-use
 * characters, and white space. */
package com.textinput.filter.chars;

public final class CharFilter {
    public static boolean isBlocked(char c) {
        switch (Character.getType(c)) {
            case Character.SURROGATE:
            case Character.OTHER_SYMBOL:
            case Character.CONTROL:
            case Character.FORMAT:
            case Character.PRIVATE_USE:
            case Character.UNASSIGNED:
                return true;
            default:
                return Character.isWhitespace(c) || Character.isSpaceChar(c);
        }
    }
}
