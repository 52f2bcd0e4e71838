// Stand-in for Firebase Firestore's Query: an equality filter, a descending order and a limit over
// the documents of one collection of the in-memory database.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Query {
    public enum Direction { DESCENDING }

    final FirebaseFirestore db;
    final String path;
    private String filterField;
    private Object filterValue;
    private String orderField;
    private long limit = -1;

    Query(FirebaseFirestore db, String path) {
        this.db = db;
        this.path = path;
    }

    /**
     * Unlike Firestore, where each call returns a new Query and filters add up, this stub changes
     * this query in place, so a second filter replaces the first.
     */
    public Query whereEqualTo(String field, Object value) {
        filterField = field;
        filterValue = value;
        return this;
    }

    /** By a number field. */
    public Query orderBy(String field, Direction direction) {
        orderField = field;
        return this;
    }

    public Query limit(long limit) {
        this.limit = limit;
        return this;
    }

    public Task<QuerySnapshot> get() {
        return FirebaseFirestore.later(() -> new QuerySnapshot(run()));
    }

    public ListenerRegistration addSnapshotListener(EventListener<QuerySnapshot> listener) {
        return db.listen(() -> new QuerySnapshot(run()), listener);
    }

    /** The documents found now, in the query's order. */
    List<QueryDocumentSnapshot> run() {
        List<QueryDocumentSnapshot> found = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> doc : db.children(path).entrySet()) {
            if (filterField == null || filterValue.equals(doc.getValue().get(filterField))) {
                found.add(new QueryDocumentSnapshot(doc.getKey(), doc.getValue()));
            }
        }
        if (orderField != null) {
            found.sort((a, b) -> Double.compare(((Number) b.data.get(orderField)).doubleValue(),
                    ((Number) a.data.get(orderField)).doubleValue()));
        }
        return limit >= 0 && found.size() > limit ? found.subList(0, (int) limit) : found;
    }
}
