// Stand-in for the framework's key-value coding (com.webobjects.foundation): reads and sets a value
// by name through a method x(), getX(), isX() or setX(..), or else a field x or _x, of any
// visibility; dictionaries answer their entries.
package com.webobjects.foundation;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.Map;

public interface NSKeyValueCoding {

    Object valueForKey(String key);

    void takeValueForKey(Object value, String key);

    class UnknownKeyException extends RuntimeException {
        public UnknownKeyException(String message) {
            super(message);
        }
    }

    class Utility {

        public static Object valueForKey(Object object, String key) {
            if (object == null) {
                return null;
            }
            if (object instanceof NSKeyValueCoding) {
                return ((NSKeyValueCoding)object).valueForKey(key);
            }
            if (object instanceof NSArray) {
                return ((NSArray)object).valueForKey(key);
            }
            if (object instanceof Map) {
                return ((Map)object).get(key);
            }
            return DefaultImplementation.valueForKey(object, key);
        }

        public static void takeValueForKey(Object object, Object value, String key) {
            if (object instanceof NSKeyValueCoding) {
                ((NSKeyValueCoding)object).takeValueForKey(value, key);
            } else if (object instanceof Map) {
                ((Map)object).put(key, value);
            } else {
                DefaultImplementation.takeValueForKey(object, value, key);
            }
        }

        public static Object valueForKeyPath(Object object, String keyPath) {
            // Each part is read with valueForKey, so array operators such as @count or @sum, which
            // the framework's NSArray answers, reach the elements as plain keys in this stub.
            for (String key : keyPath.split("\\.")) {
                object = valueForKey(object, key);
            }
            return object;
        }
    }

    class DefaultImplementation {

        private static String _capitalized(String key) {
            return key.isEmpty() ? key : Character.toUpperCase(key.charAt(0)) + key.substring(1);
        }

        private static Method _method(Class c, String name, int parameterCount, Object value) {
            for (; c != null; c = c.getSuperclass()) {
                for (Method method : c.getDeclaredMethods()) {
                    if (method.getName().equals(name) && method.getParameterCount() == parameterCount
                        && (parameterCount == 0 || _accepts(method.getParameterTypes()[0], value))) {
                        method.setAccessible(true);
                        return method;
                    }
                }
            }
            return null;
        }

        private static Field _field(Class c, String key) {
            for (; c != null; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    if (field.getName().equals(key) || field.getName().equals("_" + key)) {
                        field.setAccessible(true);
                        return field;
                    }
                }
            }
            return null;
        }

        private static boolean _accepts(Class type, Object value) {
            return value == null ? !type.isPrimitive() : _wrapper(type).isInstance(value) || (value instanceof Number && Number.class.isAssignableFrom(_wrapper(type)));
        }

        private static Class _wrapper(Class type) {
            if (!type.isPrimitive()) return type;
            if (type == int.class) return Integer.class;
            if (type == long.class) return Long.class;
            if (type == double.class) return Double.class;
            if (type == float.class) return Float.class;
            if (type == boolean.class) return Boolean.class;
            if (type == short.class) return Short.class;
            if (type == byte.class) return Byte.class;
            return Character.class;
        }

        // converts a number to the number class a setter or field takes
        private static Object _coerced(Class type, Object value) {
            Class wrapper = _wrapper(type);
            if (!(value instanceof Number) || wrapper.isInstance(value)) return value;
            Number number = (Number)value;
            if (wrapper == Integer.class) return Integer.valueOf(number.intValue());
            if (wrapper == Long.class) return Long.valueOf(number.longValue());
            if (wrapper == Double.class) return Double.valueOf(number.doubleValue());
            if (wrapper == Float.class) return Float.valueOf(number.floatValue());
            if (wrapper == Short.class) return Short.valueOf(number.shortValue());
            if (wrapper == BigDecimal.class) return new BigDecimal(number.toString());
            return value;
        }

        public static Object valueForKey(Object object, String key) {
            Class c = object.getClass();
            // Methods are tried as key, getKey, isKey, then _key, unlike the framework, which
            // tries getKey before key and also looks for _getKey and _isKey.
            for (String name : new String[] { key, "get" + _capitalized(key), "is" + _capitalized(key), "_" + key }) {
                Method method = _method(c, name, 0, null);
                if (method != null) {
                    return _invoke(method, object);
                }
            }
            Field field = _field(c, key);
            if (field == null) {
                throw new UnknownKeyException(c.getName() + " has no key '" + key + "'");
            }
            try {
                return field.get(object);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }

        public static void takeValueForKey(Object object, Object value, String key) {
            Class c = object.getClass();
            for (String name : new String[] { "set" + _capitalized(key), "_set" + _capitalized(key) }) {
                Method method = _method(c, name, 1, value);
                if (method != null) {
                    _invoke(method, object, _coerced(method.getParameterTypes()[0], value));
                    return;
                }
            }
            Field field = _field(c, key);
            if (field == null) {
                throw new UnknownKeyException(c.getName() + " has no settable key '" + key + "'");
            }
            // A null for a primitive field is dropped silently in this stub, whereas the
            // framework's default unableToSetNullForKey throws an IllegalArgumentException.
            if (value == null && field.getType().isPrimitive()) {
                return;
            }
            try {
                field.set(object, _coerced(field.getType(), value));
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }

        // an exception the method throws reaches the caller as it is
        private static Object _invoke(Method method, Object object, Object... arguments) {
            try {
                return method.invoke(object, arguments);
            } catch (InvocationTargetException e) {
                throw _unchecked(e.getCause());
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }

        private static RuntimeException _unchecked(Throwable t) {
            if (t instanceof RuntimeException) return (RuntimeException)t;
            if (t instanceof Error) throw (Error)t;
            return new RuntimeException(t);
        }
    }
}
