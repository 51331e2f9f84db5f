package com.fenvidex.sharemyprayer;

import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.util.HashMap;
import java.util.Map;

/**
 * Value listeners that a screen or list row keeps attached, each with its query, so that they can
 * all be detached when the screen closes, the row collapses or a new list replaces the old one.
 */
class Listeners {
    private final Map<ValueEventListener, Query> attached = new HashMap<>();

    void add(Query query, ValueEventListener listener) {
        attached.put(query.addValueEventListener(listener), query);
    }

    void removeAll() {
        for (Map.Entry<ValueEventListener, Query> entry : attached.entrySet()) {
            entry.getValue().removeEventListener(entry.getKey());
        }
        attached.clear();
    }
}
