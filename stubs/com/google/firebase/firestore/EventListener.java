// Stand-in for Firebase Firestore's EventListener: told of each new snapshot, or of an error.
package com.google.firebase.firestore;

public interface EventListener<T> {
    void onEvent(T value, FirebaseFirestoreException error);
}
