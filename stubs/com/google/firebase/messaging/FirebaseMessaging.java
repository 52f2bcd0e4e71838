// Stand-in for Firebase Cloud Messaging (push service): keeps the set of subscribed topics; no
// message can come here.
package com.google.firebase.messaging;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.HashSet;
import java.util.Set;

public class FirebaseMessaging {
    private static FirebaseMessaging instance;
    private final Set<String> topics = new HashSet<>();

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    public Task<Void> subscribeToTopic(String topic) {
        return change(topic, true);
    }

    public Task<Void> unsubscribeFromTopic(String topic) {
        return change(topic, false);
    }

    /** Completes on the main thread. */
    private Task<Void> change(String topic, boolean subscribe) {
        // Only updates a local set and always succeeds, unlike Firebase Messaging, which contacts
        // the server and can fail.
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(() -> {
            synchronized (topics) {
                if (subscribe) {
                    topics.add(topic);
                } else {
                    topics.remove(topic);
                }
            }
            source.setResult(null);
        });
        return source.getTask();
    }
}
