// Stand-in for the framework's NSTimestampFormatter (com.webobjects.foundation): formats and parses
// NSTimestamps (or numbers of milliseconds since 1970) with %-patterns (%m/%d/%Y, %H:%M, ...),
// handed on to java.text.SimpleDateFormat.
package com.webobjects.foundation;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

public class NSTimestampFormatter extends Format {
    private final SimpleDateFormat _format;

    public NSTimestampFormatter(String pattern) {
        StringBuilder javaPattern = new StringBuilder();
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (c == '%' && i + 1 < pattern.length()) {
                char field = pattern.charAt(++i);
                switch (field) {
                    case 'Y': javaPattern.append("yyyy"); break;
                    case 'y': javaPattern.append("yy"); break;
                    case 'm': javaPattern.append("MM"); break;
                    case 'd': javaPattern.append("dd"); break;
                    case 'H': javaPattern.append("HH"); break;
                    case 'M': javaPattern.append("mm"); break;
                    case 'S': javaPattern.append("ss"); break;
                    default: javaPattern.append(field);
                }
            } else if (Character.isLetter(c) || c == '\'') {
                javaPattern.append('\'').append(c == '\'' ? "''" : String.valueOf(c)).append('\'');
            } else {
                javaPattern.append(c);
            }
        }
        _format = new SimpleDateFormat(javaPattern.toString());
        _format.setLenient(false);
    }

    public StringBuffer format(Object object, StringBuffer buffer, FieldPosition position) {
        return _format.format(object, buffer, position);
    }

    public Object parseObject(String source, ParsePosition position) {
        Date date = _format.parse(source, position);
        return date == null ? null : new NSTimestamp(date.getTime());
    }
}
