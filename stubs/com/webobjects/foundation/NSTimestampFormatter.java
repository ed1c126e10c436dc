// Stand-in for the framework's NSTimestampFormatter (com.webobjects.foundation): formats and parses
// NSTimestamps (or numbers of milliseconds since 1970) with the %-patterns %m/%d/%Y and %H:%M,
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
        // Only these five %-codes are translated; the framework accepts more.
        _format = new SimpleDateFormat(pattern.replace("%Y", "yyyy").replace("%m", "MM").replace("%d", "dd").replace("%H", "HH").replace("%M", "mm"));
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
