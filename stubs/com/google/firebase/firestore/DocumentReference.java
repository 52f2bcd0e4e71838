// Stand-in for Firebase Firestore's DocumentReference: a document of the in-memory database.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.Map;

public class DocumentReference {
    private final FirebaseFirestore db;
    private final String path;

    DocumentReference(FirebaseFirestore db, String path) {
        this.db = db;
        this.path = path;
    }

    public String getId() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public Task<Void> set(Map<String, ?> data) {
        return db.write(path, data, false, true);
    }

    /**
     * The options are ignored here: the whole map is always merged, unlike Firestore, where
     * SetOptions.mergeFields merges only the named fields.
     */
    public Task<Void> set(Map<String, ?> data, SetOptions options) {
        return db.write(path, data, true, true);
    }

    public Task<Void> delete() {
        return db.write(path, null, false, true);
    }

    public CollectionReference collection(String path) {
        return new CollectionReference(db, this.path + "/" + path);
    }

    public ListenerRegistration addSnapshotListener(EventListener<DocumentSnapshot> listener) {
        return db.listen(() -> new DocumentSnapshot(getId(), db.read(path)), listener);
    }

    @Override
    public String toString() {
        return path;
    }
}
