// Stand-in for the framework's NSPropertyListSerialization (com.webobjects.foundation): reads the
// text property-list format of the .graph, .woo and model files into NSDictionary, NSArray and
// String values: { key = value; }, ( value, value ), "quoted" or bare strings, // and /* */ comments.
package com.webobjects.foundation;

public class NSPropertyListSerialization {

    public static Object propertyListFromString(String text) {
        int[] position = { 0 };
        Object value = _value(text, position);
        _skipSpace(text, position);
        if (position[0] < text.length()) {
            throw new IllegalArgumentException("Property list: unexpected '" + text.charAt(position[0]) + "' at " + position[0]);
        }
        return value;
    }

    private static void _skipSpace(String text, int[] position) {
        int i = position[0];
        while (i < text.length()) {
            if (Character.isWhitespace(text.charAt(i))) {
                i++;
            } else if (text.startsWith("//", i)) {
                while (i < text.length() && text.charAt(i) != '\n') i++;
            } else if (text.startsWith("/*", i)) {
                int end = text.indexOf("*/", i + 2);
                i = end == -1 ? text.length() : end + 2;
            } else {
                break;
            }
        }
        position[0] = i;
    }

    private static void _expect(String text, int[] position, char c) {
        _skipSpace(text, position);
        if (position[0] >= text.length() || text.charAt(position[0]) != c) {
            throw new IllegalArgumentException("Property list: '" + c + "' expected at " + position[0]);
        }
        position[0]++;
    }

    private static Object _value(String text, int[] position) {
        _skipSpace(text, position);
        if (position[0] >= text.length()) {
            throw new IllegalArgumentException("Property list: value expected at " + position[0]);
        }
        char c = text.charAt(position[0]);
        if (c == '{') {
            position[0]++;
            NSMutableDictionary dictionary = new NSMutableDictionary();
            _skipSpace(text, position);
            while (text.charAt(position[0]) != '}') {
                Object key = _value(text, position);
                _expect(text, position, '=');
                dictionary.setObjectForKey(_value(text, position), key);
                _expect(text, position, ';');
                _skipSpace(text, position);
            }
            position[0]++;
            return dictionary;
        }
        if (c == '(') {
            position[0]++;
            NSMutableArray array = new NSMutableArray();
            _skipSpace(text, position);
            while (text.charAt(position[0]) != ')') {
                array.addObject(_value(text, position));
                _skipSpace(text, position);
                if (text.charAt(position[0]) == ',') {
                    position[0]++;
                    _skipSpace(text, position);
                }
            }
            position[0]++;
            return array;
        }
        if (c == '"') {
            StringBuilder string = new StringBuilder();
            int i = position[0] + 1;
            while (text.charAt(i) != '"') {
                char s = text.charAt(i++);
                if (s == '\\') {
                    // Only \n and \t are translated here, and any other escaped character, octal
                    // digits or a \U sequence included, is kept as the plain character that
                    // follows the backslash; the framework's parser decodes those escapes as well.
                    s = text.charAt(i++);
                    s = s == 'n' ? '\n' : s == 't' ? '\t' : s;
                }
                string.append(s);
            }
            position[0] = i + 1;
            return string.toString();
        }
        // Angle-bracketed <hex> data has no case in this stub and fails below as an unexpected
        // '<', whereas the framework's parser reads such a block as NSData.
        int i = position[0];
        while (i < text.length() && (Character.isLetterOrDigit(text.charAt(i)) || "_$+-./:".indexOf(text.charAt(i)) != -1)) i++;
        if (i == position[0]) {
            throw new IllegalArgumentException("Property list: unexpected '" + c + "' at " + i);
        }
        String bare = text.substring(position[0], i);
        position[0] = i;
        return bare;
    }
}
