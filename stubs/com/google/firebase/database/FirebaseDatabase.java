// Stand-in for Firebase Realtime Database's FirebaseDatabase: one in-memory tree for the whole process.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class FirebaseDatabase {

    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    // The tree: leaves are String, Boolean, Long or Double; inner nodes are non-empty HashMaps.
    private static Object root;
    private static final List<Registration> registrations = new ArrayList<>();

    private boolean persistenceEnabled;

    private FirebaseDatabase() {
    }

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    /**
     * Only stored; Firebase turns on its disk cache here and throws if this comes after the
     * database is first used.
     */
    public void setPersistenceEnabled(boolean enabled) {
        persistenceEnabled = enabled;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(Collections.emptyList());
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(parsePath(Collections.emptyList(), path));
    }

    // ---- paths ----

    static List<String> parsePath(List<String> base, String path) {
        List<String> result = new ArrayList<>(base);
        if (path != null) {
            // Any characters pass here; Firebase rejects path keys containing '.', '#', '$', '['
            // or ']'.
            for (String part : path.split("/")) {
                if (!part.isEmpty()) {
                    result.add(part);
                }
            }
        }
        return result;
    }

    // ---- reading and writing the tree ----

    static synchronized Object nodeAt(List<String> path) {
        return childAt(root, path);
    }

    static Object childAt(Object node, List<String> path) {
        for (String key : path) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map<?, ?>) node).get(key);
        }
        return node;
    }

    static void write(List<String> path, Object value) {
        Object converted = toTree(value);
        synchronized (FirebaseDatabase.class) {
            root = put(root, path, 0, converted);
        }
        post(FirebaseDatabase::notifyChanged);
    }

    @SuppressWarnings("unchecked")
    private static Object put(Object node, List<String> path, int i, Object value) {
        if (i == path.size()) {
            return value;
        }
        if (!(node instanceof Map) && value == null) {
            return node; // nothing to delete below a leaf or a missing node
        }
        Map<String, Object> map = node instanceof Map ? (Map<String, Object>) node : new HashMap<>();
        String key = path.get(i);
        Object child = put(map.get(key), path, i + 1, value);
        if (child == null) {
            map.remove(key);
        } else {
            map.put(key, child);
        }
        return map.isEmpty() ? null : map;
    }

    // ---- converting app values to tree values ----

    static Object toTree(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Double || value instanceof Float) {
            double d = ((Number) value).doubleValue();
            return d == Math.rint(d) && !Double.isInfinite(d) && Math.abs(d) < 9e15 ? (Object) (long) d : (Object) d;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        Map<String, Object> map = new HashMap<>();
        if (value instanceof Map) {
            // Filled in from this device's clock at write time, where Firebase fills it in from
            // the server's clock.
            if (value.equals(ServerValue.TIMESTAMP)) {
                return System.currentTimeMillis();
            }
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                // Non-string keys are turned into strings here; Firebase's mapper refuses maps
                // whose keys are not strings.
                putConverted(map, String.valueOf(e.getKey()), e.getValue());
            }
        } else {
            // A List also ends up here and is read as a bean, whereas Firebase stores its elements
            // under the keys 0, 1, 2 and so on.
            for (Map.Entry<String, Object> e : beanProperties(value).entrySet()) {
                putConverted(map, e.getKey(), e.getValue());
            }
        }
        return map.isEmpty() ? null : map;
    }

    private static void putConverted(Map<String, Object> map, String key, Object value) {
        Object converted = toTree(value);
        if (converted != null) {
            map.put(key, converted);
        }
    }

    private static Map<String, Object> beanProperties(Object bean) {
        Map<String, Object> props = new LinkedHashMap<>();
        try {
            for (Field f : bean.getClass().getFields()) {
                int mod = f.getModifiers();
                if (!Modifier.isStatic(mod) && !Modifier.isTransient(mod)) {
                    props.put(f.getName(), f.get(bean));
                }
            }
            for (Method m : bean.getClass().getMethods()) {
                if (Modifier.isStatic(m.getModifiers()) || m.getParameterCount() != 0
                        || m.getDeclaringClass() == Object.class) {
                    continue;
                }
                String name = m.getName();
                String prop = null;
                if (name.startsWith("get") && name.length() > 3) {
                    prop = name.substring(3);
                } else if (name.startsWith("is") && name.length() > 2
                        && (m.getReturnType() == boolean.class || m.getReturnType() == Boolean.class)) {
                    prop = name.substring(2);
                }
                if (prop != null) {
                    m.setAccessible(true);
                    // Annotations such as Exclude or PropertyName are not looked at here, unlike
                    // Firebase's mapper.
                    props.put(Character.toLowerCase(prop.charAt(0)) + prop.substring(1), m.invoke(bean));
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Can't serialize " + bean.getClass().getName(), e);
        }
        return props;
    }

    // ---- listeners ----

    static class Registration {
        final Query query;
        final ValueEventListener listener;
        final boolean single;
        boolean active = true;
        boolean delivered;
        Object last;

        Registration(Query query, ValueEventListener listener, boolean single) {
            this.query = query;
            this.listener = listener;
            this.single = single;
        }
    }

    static void addListener(Query query, ValueEventListener listener, boolean single) {
        Registration reg = new Registration(query, listener, single);
        synchronized (FirebaseDatabase.class) {
            registrations.add(reg);
        }
        post(() -> {
            if (!reg.active) {
                return;
            }
            DataSnapshot snapshot = query.snapshot();
            reg.last = snapshot.data();
            reg.delivered = true;
            if (single) {
                removeRegistration(reg);
            }
            listener.onDataChange(snapshot);
        });
    }

    static synchronized void removeListener(ValueEventListener listener) {
        for (Registration reg : new ArrayList<>(registrations)) {
            if (reg.listener == listener) {
                removeRegistration(reg);
            }
        }
    }

    private static synchronized void removeRegistration(Registration reg) {
        reg.active = false;
        registrations.remove(reg);
    }

    private static void notifyChanged() {
        List<Registration> copy;
        synchronized (FirebaseDatabase.class) {
            copy = new ArrayList<>(registrations);
        }
        for (Registration reg : copy) {
            if (!reg.active || !reg.delivered || reg.single) {
                continue;
            }
            DataSnapshot snapshot = reg.query.snapshot();
            if (sameData(reg.last, snapshot.data())) {
                continue;
            }
            reg.last = snapshot.data();
            reg.listener.onDataChange(snapshot);
        }
    }

    private static boolean sameData(Object a, Object b) {
        if (!Objects.equals(a, b)) {
            return false;
        }
        return !(a instanceof Map)
                || new ArrayList<>(((Map<?, ?>) a).keySet()).equals(new ArrayList<>(((Map<?, ?>) b).keySet()));
    }

    private static void post(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }
}
