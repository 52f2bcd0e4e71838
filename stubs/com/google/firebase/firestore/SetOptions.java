// Stand-in for Firebase Firestore's SetOptions: merge() keeps the fields a set does not name.
package com.google.firebase.firestore;

public final class SetOptions {
    private SetOptions() {
    }

    public static SetOptions merge() {
        return new SetOptions();
    }
}
