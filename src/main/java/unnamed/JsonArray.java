/*
 * JSON array whose elements are kept in a Vector, parsed from a tokener and written back as
 * compact text.
 */
package unnamed;

import java.util.Vector;

public final class JsonArray {
    public Vector items = new Vector();

    public JsonArray() {
        // items initialized already
    }

    public JsonArray(JsonTokener tokener) throws JsonException {
        this();

        if (tokener.nextClean() != '[') {
            throw tokener.syntaxError("A JSONArray text must start with '['");
        }

        if (tokener.nextClean() == ']') {
            return;
        }

        tokener.back();

        // A comma where a value was expected stores null, so "[,1]" parses as [null, 1].
        while (true) {
            if (tokener.nextClean() == ',') {
                tokener.back();
                items.addElement(null);
            } else {
                tokener.back();
                items.addElement(tokener.nextValue());
            }

            // ';' is accepted as a separator just like ','. A separator directly before ']' ends
            // the array, so "[1,]" holds one element.
            switch (tokener.nextClean()) {
                case ',':
                case ';':
                    if (tokener.nextClean() == ']') {
                        return;
                    }
                    tokener.back();
                    continue;
                case ']':
                    return;
                default:
                    throw tokener.syntaxError("Expected a ',' or ']'");
            }
        }
    }

    /**
     * Returns null instead of throwing when any element cannot be turned into text.
     */
    public final String toString() {
        try {
            return new StringBuffer().append('[').
                append(join(",")).append(']').toString();
        } catch (Exception exception) {
            return null;
        }
    }

    private String join(String s) throws JsonException {
        int i = items.size();
        StringBuffer stringbuffer = new StringBuffer();

        for (int j = 0; j < i; j++) {
            if (j > 0) {
                stringbuffer.append(s);
            }
            // Elements are written in Vector order, with the separator placed before each element
            // after the first.
            stringbuffer.append(JsonValue.valueToString(items.elementAt(j)));
        }

        return stringbuffer.toString();
    }
}
