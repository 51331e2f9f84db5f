// Stand-in for Firebase Realtime Database's DataSnapshot: an immutable copy of in-memory data at a path.
package com.google.firebase.database;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DataSnapshot {

    private final List<String> path;
    private final Object data; // String, Boolean, Long, Double, ordered Map, or null; never changed

    DataSnapshot(List<String> path, Object data) {
        this.path = path;
        this.data = data;
    }

    Object data() {
        return data;
    }

    public boolean exists() {
        return data != null;
    }

    public DatabaseReference getRef() {
        return new DatabaseReference(path);
    }

    public Object getValue() {
        // Maps always come back as maps here; Firebase's getValue turns a node whose keys are
        // mostly consecutive integers from 0 into a List.
        return deepCopy(data);
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue(Class<T> type) {
        return (T) convert(data, type);
    }

    public DataSnapshot child(String pathString) {
        List<String> childPath = FirebaseDatabase.parsePath(path, pathString);
        Object value = FirebaseDatabase.childAt(data, childPath.subList(path.size(), childPath.size()));
        return new DataSnapshot(childPath, value);
    }

    public long getChildrenCount() {
        return data instanceof Map ? ((Map<?, ?>) data).size() : 0;
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (data instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) data).entrySet()) {
                children.add(new DataSnapshot(FirebaseDatabase.parsePath(path, (String) e.getKey()), e.getValue()));
            }
        }
        return children;
    }

    // ---- helpers shared with Query ----

    /** Copies a tree value; maps become LinkedHashMaps ordered by key. */
    static Object deepCopy(Object value) {
        if (!(value instanceof Map)) {
            return value;
        }
        List<String> keys = new ArrayList<>();
        for (Object key : ((Map<?, ?>) value).keySet()) {
            keys.add((String) key);
        }
        keys.sort(DataSnapshot::compareKeys);
        Map<String, Object> copy = new LinkedHashMap<>();
        for (String key : keys) {
            copy.put(key, deepCopy(((Map<?, ?>) value).get(key)));
        }
        return copy;
    }

    /** Firebase key order: 32-bit integer keys first, numerically, then the rest as strings. */
    static int compareKeys(String a, String b) {
        Integer ia = asInt(a);
        Integer ib = asInt(b);
        if (ia != null && ib != null) {
            return ia.compareTo(ib);
        } else if (ia != null) {
            return -1;
        } else if (ib != null) {
            return 1;
        }
        return a.compareTo(b);
    }

    private static Integer asInt(String key) {
        if (key.isEmpty() || key.length() > 11 || (key.length() > 1 && (key.charAt(0) == '0'
                || key.startsWith("-0"))) || key.equals("-")) {
            return null;
        }
        try {
            return Integer.parseInt(key);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    // ---- converting tree values to app types ----

    private static Object convert(Object value, Class<?> type) {
        if (value == null) {
            return null;
        }
        if (type == Object.class) {
            return deepCopy(value);
        }
        if (value instanceof Number && (type.isPrimitive() || Number.class.isAssignableFrom(type))) {
            Number n = (Number) value;
            if (type == Number.class) {
                return n;
            } else if (type == Long.class || type == long.class) {
                return n.longValue();
            } else if (type == Integer.class || type == int.class) {
                // Narrows without a range check, so a large long wraps; Firebase's mapper throws
                // when the number is outside the int range.
                return n.intValue();
            } else if (type == Double.class || type == double.class) {
                return n.doubleValue();
            } else if (type == Float.class || type == float.class) {
                return n.floatValue();
            } else if (type == Short.class || type == short.class) {
                return n.shortValue();
            } else if (type == Byte.class || type == byte.class) {
                return n.byteValue();
            }
        }
        if (type == Boolean.class || type == boolean.class) {
            if (value instanceof Boolean) {
                return value;
            }
        } else if (type == String.class) {
            if (value instanceof String) {
                return value;
            }
        } else if (type.isEnum()) {
            if (value instanceof String) {
                for (Object constant : type.getEnumConstants()) {
                    if (((Enum<?>) constant).name().equals(value)) {
                        return constant;
                    }
                }
            }
        } else if (value instanceof Map) {
            if (type.isAssignableFrom(LinkedHashMap.class)) {
                return deepCopy(value);
            } else if (type.isAssignableFrom(ArrayList.class)) {
                return new ArrayList<>(((Map<?, ?>) deepCopy(value)).values());
            } else if (!type.isPrimitive() && !type.isInterface() && !type.isArray()) {
                return toBean((Map<?, ?>) value, type);
            }
        }
        // Plain RuntimeException here; Firebase throws DatabaseException, so a catch of that type
        // will not see this failure.
        throw new RuntimeException("Can't convert object of type " + value.getClass().getName()
                + " to type " + type.getName());
    }

    /**
     * Keys are matched to setters and public fields by exact name only. Unlike Firebase's mapper,
     * it ignores the PropertyName and Exclude annotations and gives no warning for a key that
     * matches nothing.
     */
    private static Object toBean(Map<?, ?> map, Class<?> type) {
        try {
            Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            Object bean = constructor.newInstance();
            for (Map.Entry<?, ?> e : map.entrySet()) {
                String key = (String) e.getKey();
                Method setter = findSetter(type, key);
                if (setter != null) {
                    Object converted = convert(e.getValue(), setter.getParameterTypes()[0]);
                    setter.setAccessible(true);
                    setter.invoke(bean, converted);
                    continue;
                }
                Field field = findField(type, key);
                if (field != null) {
                    field.setAccessible(true);
                    field.set(bean, convert(e.getValue(), field.getType()));
                }
            }
            return bean;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Can't convert to type " + type.getName(), e);
        }
    }

    private static Method findSetter(Class<?> type, String key) {
        String name = "set" + Character.toUpperCase(key.charAt(0)) + key.substring(1);
        for (Method m : type.getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == 1 && !Modifier.isStatic(m.getModifiers())) {
                return m;
            }
        }
        return null;
    }

    private static Field findField(Class<?> type, String key) {
        try {
            Field field = type.getField(key);
            return Modifier.isStatic(field.getModifiers()) || Modifier.isFinal(field.getModifiers()) ? null : field;
        } catch (NoSuchFieldException e) {
            return null;
        }
    }
}
