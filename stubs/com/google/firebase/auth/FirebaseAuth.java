// Stand-in for Firebase Auth (sign-in service): anonymous sign-in only, giving a user with a
// random uid who stays signed in for the life of the process.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.UUID;

public class FirebaseAuth {
    private static FirebaseAuth instance;
    private FirebaseUser user;

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    /** Null until a sign-in has completed. */
    public synchronized FirebaseUser getCurrentUser() {
        return user;
    }

    /** Completes on the main thread, with the user already signed in if there is one. */
    public Task<AuthResult> signInAnonymously() {
        TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(() -> {
            synchronized (this) {
                if (user == null) {
                    user = new FirebaseUser(UUID.randomUUID().toString().replace("-", ""));
                }
                source.setResult(new AuthResult());
            }
        });
        return source.getTask();
    }
}
