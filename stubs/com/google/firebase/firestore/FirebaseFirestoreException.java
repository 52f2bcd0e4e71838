// Stand-in for Firebase Firestore's FirebaseFirestoreException: a failed read or write.
package com.google.firebase.firestore;

public class FirebaseFirestoreException extends Exception {
}
