// Stand-in for the framework's EOKeyValueQualifier (com.webobjects.eocontrol): the value of a key
// compared with a value by one of EOQualifier's operators; numbers compare by value.
package com.webobjects.eocontrol;

import com.webobjects.foundation.NSKeyValueCoding;
import com.webobjects.foundation.NSMutableArray;

public class EOKeyValueQualifier extends EOQualifier {
    private String _key;
    private Object _selector;
    private Object _value;

    public EOKeyValueQualifier(String key, Object selector, Object value) {
        _key = key;
        _selector = selector;
        _value = value;
    }

    public boolean evaluateWithObject(Object object) {
        Object value = NSKeyValueCoding.Utility.valueForKey(object, _key);
        if (value == null || _value == null) {
            return value == _value && _selector.equals(QualifierOperatorEqual);
        }
        if (_selector.equals(QualifierOperatorCaseInsensitiveLike)) {
            String pattern = "\\Q" + _value.toString().toLowerCase().replace("*", "\\E.*\\Q").replace("?", "\\E.\\Q") + "\\E";
            return value.toString().toLowerCase().matches(pattern);
        }
        int comparison = EOSortOrdering._compare(value, _value);
        // Any selector other than equal, less-than or caseInsensitiveLike is tested as
        // greater-than in this stub, unlike the framework, which evaluates each of its operators,
        // such as not-equal.
        return _selector.equals(QualifierOperatorEqual) ? comparison == 0 : _selector.equals(QualifierOperatorLessThan) ? comparison < 0 : comparison > 0;
    }

    public String sqlString(NSMutableArray values) {
        String column = "\"" + _key + "\"";
        if (_value == null) {
            return column + " IS NULL";
        }
        if (_selector.equals(QualifierOperatorCaseInsensitiveLike)) {
            values.addObject(_value.toString().replace('*', '%').replace('?', '_'));
            return "LOWER(" + column + ") LIKE LOWER(?)";
        }
        values.addObject(_value);
        return column + " " + _selector + " ?";
    }
}
