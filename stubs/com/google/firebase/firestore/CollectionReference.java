// Stand-in for Firebase Firestore's CollectionReference: a collection of the in-memory database.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;

public class CollectionReference extends Query {
    CollectionReference(FirebaseFirestore db, String path) {
        super(db, path);
    }

    public DocumentReference document(String id) {
        return new DocumentReference(db, path + "/" + id);
    }

    /** Writes a new document with a random id. */
    public Task<DocumentReference> add(Map<String, ?> data) {
        DocumentReference doc = document(FirebaseFirestore.newId());
        return doc.set(data).onSuccessTask(done -> Tasks.forResult(doc));
    }
}
