// Stand-in for Firebase Cloud Messaging (com.google.firebase.messaging.RemoteMessage), which can't be had here.
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

/**
 * A push message: its data payload and, when a title or body is given, a notification payload.
 */
public class RemoteMessage {
    private final Map<String, String> _data;
    private final Notification _notification;

    public RemoteMessage(Map<String, String> data, String title, String body) {
        _data = data != null ? data : new HashMap<String, String>();
        _notification = (title != null || body != null) ? new Notification(title, body) : null;
    }

    public Map<String, String> getData() {
        return _data;
    }

    /**
     * Null when the message has no notification payload.
     */
    public Notification getNotification() {
        return _notification;
    }

    public static class Notification {
        private final String _title;
        private final String _body;

        Notification(String title, String body) {
            _title = title;
            _body = body;
        }

        public String getTitle() {
            return _title;
        }

        public String getBody() {
            return _body;
        }
    }
}
