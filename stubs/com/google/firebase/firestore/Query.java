// Stand-in for Firebase Firestore's Query: equality filters, one ordering and a limit over the
// documents of one collection of the in-memory database.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Query {
    public enum Direction { ASCENDING, DESCENDING }

    final FirebaseFirestore db;
    final String path;
    private final List<Object[]> filters = new ArrayList<>();
    private String orderField;
    private Direction direction;
    private long limit = -1;

    Query(FirebaseFirestore db, String path) {
        this.db = db;
        this.path = path;
    }

    private Query copy() {
        Query query = new Query(db, path);
        query.filters.addAll(filters);
        query.orderField = orderField;
        query.direction = direction;
        query.limit = limit;
        return query;
    }

    public Query whereEqualTo(String field, Object value) {
        Query query = copy();
        query.filters.add(new Object[]{field, FirebaseFirestore.copy(value)});
        return query;
    }

    /** Documents without the field are left out, as Firestore does. */
    public Query orderBy(String field, Direction direction) {
        Query query = copy();
        query.orderField = field;
        query.direction = direction;
        return query;
    }

    public Query limit(long limit) {
        Query query = copy();
        query.limit = limit;
        return query;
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
            Map<String, Object> data = doc.getValue();
            boolean match = orderField == null || data.get(orderField) != null;
            for (Object[] filter : filters) {
                match &= data.containsKey((String) filter[0]) && Objects.equals(filter[1], data.get(filter[0]));
            }
            if (match) {
                found.add(new QueryDocumentSnapshot(doc.getKey(), data));
            }
        }
        if (orderField != null) {
            int sign = direction == Direction.DESCENDING ? -1 : 1;
            found.sort((a, b) -> sign * compare(a.data.get(orderField), b.data.get(orderField)));
        }
        return limit >= 0 && found.size() > limit ? found.subList(0, (int) limit) : found;
    }

    private static int compare(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a instanceof com.google.firebase.Timestamp && b instanceof com.google.firebase.Timestamp) {
            return ((com.google.firebase.Timestamp) a).toDate().compareTo(((com.google.firebase.Timestamp) b).toDate());
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }
}
