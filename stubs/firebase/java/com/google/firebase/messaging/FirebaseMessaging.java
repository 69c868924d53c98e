// Stand-in for Firebase Cloud Messaging (com.google.firebase.messaging.FirebaseMessaging), which can't be had here.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Topic subscription without Google's servers: the subscribed topics are only kept in memory, and
 * every request succeeds at once.
 */
public class FirebaseMessaging {
    private static FirebaseMessaging _instance;

    private final Set<String> _topics = new LinkedHashSet<>();

    private FirebaseMessaging() {
    }

    public static synchronized FirebaseMessaging getInstance() {
        if (_instance == null)
            _instance = new FirebaseMessaging();
        return _instance;
    }

    public synchronized Task<Void> subscribeToTopic(String topic) {
        _topics.add(topic);
        return new Task<>();
    }

    public synchronized Task<Void> unsubscribeFromTopic(String topic) {
        _topics.remove(topic);
        return new Task<>();
    }

    /**
     * A copy of the topics subscribed now, in the order they were first subscribed.
     */
    public synchronized Set<String> getSubscribedTopics() {
        return new LinkedHashSet<>(_topics);
    }
}
