// Stand-in for Firebase Firestore: a small in-memory replacement, one database per process shared
// by every caller. Each client write also runs the game's server stand-in (GameServer).
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.function.Supplier;

public class FirebaseFirestore {
    private static FirebaseFirestore instance;
    private static Object process; // the application the database belongs to
    private static final Random random = new Random();

    // Documents by path ("game/abc/players/bob"), so a collection's documents come in id order
    private final TreeMap<String, Map<String, Object>> docs = new TreeMap<>();
    private final List<Watch<?>> watches = new ArrayList<>();
    private final GameServer server = new GameServer(this);

    /** A new application is a new process (Robolectric starts one per test): it gets an empty database. */
    public static synchronized FirebaseFirestore getInstance() {
        if (instance == null || process != android.app.ActivityThread.currentApplication()) {
            instance = new FirebaseFirestore();
            process = android.app.ActivityThread.currentApplication();
        }
        return instance;
    }

    public CollectionReference collection(String path) {
        return new CollectionReference(this, path);
    }

    /** A copy of the document at path, null when there is none. */
    synchronized Map<String, Object> read(String path) {
        Map<String, Object> doc = docs.get(path);
        return doc == null ? null : copyMap(doc);
    }

    /** Copies of the documents directly in the collection at path, by id. */
    synchronized Map<String, Map<String, Object>> children(String path) {
        Map<String, Map<String, Object>> found = new TreeMap<>();
        String prefix = path + "/";
        for (Map.Entry<String, Map<String, Object>> doc : docs.subMap(prefix, prefix + '\uffff').entrySet()) {
            String id = doc.getKey().substring(prefix.length());
            if (id.indexOf('/') < 0) {
                found.put(id, copyMap(doc.getValue()));
            }
        }
        return found;
    }

    /**
     * Sets (data null: deletes) the document at path, tells the listeners whose view changed and,
     * for a client's write, runs the server afterwards. The task completes on the main thread.
     */
    Task<Void> write(String path, Map<String, ?> data, boolean merge, boolean fromClient) {
        Map<String, Object> value = data == null ? null : copyMap(data);
        synchronized (this) {
            if (value == null) {
                docs.remove(path);
            } else if (merge && docs.containsKey(path)) {
                docs.get(path).putAll(copyMap(value));
            } else {
                docs.put(path, copyMap(value));
            }
            for (Watch<?> watch : new ArrayList<>(watches)) {
                watch.check();
            }
        }
        if (fromClient && value != null) {
            post(() -> server.onWrite(path, value));
        }
        return later(() -> null);
    }

    /** The listener gets the current view now and again after each change of it. */
    synchronized <T> ListenerRegistration listen(Supplier<T> view, EventListener<T> listener) {
        Watch<T> watch = new Watch<>(view, listener);
        watches.add(watch);
        watch.check();
        return watch;
    }

    private class Watch<T> implements ListenerRegistration {
        private final Supplier<T> view;
        private final EventListener<T> listener;
        private T last;
        private volatile boolean live = true;

        Watch(Supplier<T> view, EventListener<T> listener) {
            this.view = view;
            this.listener = listener;
        }

        void check() {
            T now = view.get();
            if (!now.equals(last)) {
                last = now;
                post(() -> {
                    if (live) {
                        listener.onEvent(now, null);
                    }
                });
            }
        }

        @Override
        public void remove() {
            live = false;
            synchronized (FirebaseFirestore.this) {
                watches.remove(this);
            }
        }
    }

    static void post(Runnable action) {
        new Handler(Looper.getMainLooper()).post(action);
    }

    /** A task the main thread completes with what result gives then, as the service answers. */
    static <T> Task<T> later(Supplier<T> result) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        post(() -> source.setResult(result.get()));
        return source.getTask();
    }

    static String newId() {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < 20; i++) {
            id.append(chars.charAt(random.nextInt(chars.length())));
        }
        return id.toString();
    }

    @SuppressWarnings("unchecked")
    static HashMap<String, Object> copyMap(Map<String, ?> map) {
        return (HashMap<String, Object>) copy(map);
    }

    /** Deep copy as Firestore stores values: whole numbers as Long, lists as ArrayList, maps as HashMap. */
    static Object copy(Object value) {
        if (value instanceof Integer) {
            return ((Integer) value).longValue();
        } else if (value instanceof Map) {
            HashMap<String, Object> map = new HashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                map.put(String.valueOf(entry.getKey()), copy(entry.getValue()));
            }
            return map;
        } else if (value instanceof Collection) {
            ArrayList<Object> list = new ArrayList<>();
            for (Object item : (Collection<?>) value) {
                list.add(copy(item));
            }
            return list;
        }
        return value;
    }
}
