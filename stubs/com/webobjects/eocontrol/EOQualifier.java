// Stand-in for the framework's EOQualifier (com.webobjects.eocontrol): a condition on stored objects,
// tested on objects in memory or turned into SQL for a fetch. Formats hold conditions
// "key operator %@" (operators =, <, >, caseInsensitiveLike with * and ? as wildcards), joined with
// AND and grouped with parentheses.
package com.webobjects.eocontrol;

import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class EOQualifier {
    /**
     * Strings here; the framework's operators are NSSelector objects.
     */
    public static final Object QualifierOperatorEqual = "=";
    public static final Object QualifierOperatorLessThan = "<";
    public static final Object QualifierOperatorCaseInsensitiveLike = "caseInsensitiveLike";

    public abstract boolean evaluateWithObject(Object object);

    // the SQL condition, its values added in the order of its ? placeholders
    public abstract String sqlString(NSMutableArray values);

    /**
     * Only AND, parentheses and %@ values are parsed; the framework also takes OR, NOT and literal
     * values.
     */
    public static EOQualifier qualifierWithQualifierFormat(String format, NSArray arguments) {
        LinkedList<String> tokens = new LinkedList<String>();
        Matcher matcher = Pattern.compile("\\(|\\)|%@|[<>=]+|\\w+").matcher(format);
        while (matcher.find()) {
            tokens.add(matcher.group());
        }
        return _conjunction(tokens, arguments.iterator());
    }

    private static EOQualifier _conjunction(LinkedList<String> tokens, Iterator arguments) {
        NSMutableArray qualifiers = new NSMutableArray();
        qualifiers.addObject(_condition(tokens, arguments));
        while ("AND".equalsIgnoreCase(tokens.peek())) {
            tokens.poll();
            qualifiers.addObject(_condition(tokens, arguments));
        }
        return qualifiers.count() == 1 ? (EOQualifier)qualifiers.objectAtIndex(0) : new EOAndQualifier(qualifiers);
    }

    private static EOQualifier _condition(LinkedList<String> tokens, Iterator arguments) {
        if (tokens.peek().equals("(")) {
            tokens.poll();
            EOQualifier qualifier = _conjunction(tokens, arguments);
            // the closing parenthesis
            tokens.poll();
            return qualifier;
        }
        String key = tokens.poll();
        String operator = tokens.poll();
        // the %@ of the value
        tokens.poll();
        return new EOKeyValueQualifier(key, operator, arguments.next());
    }

    public static NSArray filteredArrayWithQualifier(NSArray objects, EOQualifier qualifier) {
        NSMutableArray filtered = new NSMutableArray();
        for (Object object : objects) {
            if (qualifier.evaluateWithObject(object)) {
                filtered.addObject(object);
            }
        }
        return filtered;
    }
}
