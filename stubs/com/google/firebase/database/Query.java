// Stand-in for Firebase Realtime Database's Query, over the in-memory tree of this process.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Only orderByChild, orderByValue, equalTo on a String and limitToLast are offered here, while the
 * Firebase Query also has orderByKey, startAt, endAt, limitToFirst and other overloads.
 */
public class Query {

    private static final int BY_KEY = 0;
    private static final int BY_CHILD = 1;
    private static final int BY_VALUE = 2;

    final List<String> path;
    private int orderBy = BY_KEY;
    private List<String> orderChild;
    private boolean hasEqualTo;
    private String equalTo;
    private int limitToLast = -1;

    Query(List<String> path) {
        this.path = path;
    }

    private Query copy() {
        Query q = new Query(path);
        q.orderBy = orderBy;
        q.orderChild = orderChild;
        q.hasEqualTo = hasEqualTo;
        q.equalTo = equalTo;
        q.limitToLast = limitToLast;
        return q;
    }

    /**
     * A second orderBy call silently replaces the first here, whereas Firebase throws
     * IllegalArgumentException.
     */
    public Query orderByChild(String child) {
        Query q = copy();
        q.orderBy = BY_CHILD;
        q.orderChild = FirebaseDatabase.parsePath(new ArrayList<>(), child);
        return q;
    }

    public Query orderByValue() {
        Query q = copy();
        q.orderBy = BY_VALUE;
        return q;
    }

    public Query equalTo(String value) {
        Query q = copy();
        q.hasEqualTo = true;
        q.equalTo = value;
        return q;
    }

    /**
     * Firebase throws IllegalArgumentException for a limit of zero or less; this stub takes any
     * value, and a negative one means no limit.
     */
    public Query limitToLast(int limit) {
        Query q = copy();
        q.limitToLast = limit;
        return q;
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        FirebaseDatabase.addListener(this, listener, false);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        FirebaseDatabase.addListener(this, listener, true);
    }

    public void removeEventListener(ValueEventListener listener) {
        FirebaseDatabase.removeListener(listener);
    }

    /** The current result of this query, as an immutable snapshot. */
    DataSnapshot snapshot() {
        synchronized (FirebaseDatabase.class) {
            return computeSnapshot();
        }
    }

    private DataSnapshot computeSnapshot() {
        Object node = FirebaseDatabase.nodeAt(path);
        if (!(node instanceof Map)) {
            boolean plain = orderBy == BY_KEY && !hasEqualTo && limitToLast < 0;
            return new DataSnapshot(path, plain ? node : null);
        }
        List<Map.Entry<String, Object>> kept = new ArrayList<>();
        for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet()) {
            Map.Entry<String, Object> entry = Map.entry((String) e.getKey(), e.getValue());
            if (!hasEqualTo || Objects.equals(orderValue(entry), equalTo)) {
                kept.add(entry);
            }
        }
        Comparator<Map.Entry<String, Object>> byKey = (a, b) -> DataSnapshot.compareKeys(a.getKey(), b.getKey());
        if (orderBy == BY_KEY) {
            kept.sort(byKey);
        } else {
            kept.sort(((Comparator<Map.Entry<String, Object>>)
                    (a, b) -> compareValues(orderValue(a), orderValue(b))).thenComparing(byKey));
        }
        if (limitToLast >= 0 && kept.size() > limitToLast) {
            kept = kept.subList(kept.size() - limitToLast, kept.size());
        }
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : kept) {
            result.put(e.getKey(), DataSnapshot.deepCopy(e.getValue()));
        }
        return new DataSnapshot(path, result.isEmpty() ? null : result);
    }

    private Object orderValue(Map.Entry<String, Object> child) {
        switch (orderBy) {
            case BY_CHILD:
                return FirebaseDatabase.childAt(child.getValue(), orderChild);
            case BY_VALUE:
                return child.getValue();
            default:
                return child.getKey();
        }
    }

    private static int compareValues(Object a, Object b) {
        int ra = rank(a);
        int rb = rank(b);
        if (ra != rb) {
            return Integer.compare(ra, rb);
        }
        if (a instanceof Long && b instanceof Long) {
            return Long.compare((Long) a, (Long) b);
        }
        if (a instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a instanceof String) {
            return ((String) a).compareTo((String) b);
        }
        return 0;
    }

    private static int rank(Object v) {
        if (v == null) {
            return 0;
        } else if (v instanceof Boolean) {
            return (Boolean) v ? 2 : 1;
        } else if (v instanceof Number) {
            return 3;
        } else if (v instanceof String) {
            return 4;
        }
        return 5;
    }
}
