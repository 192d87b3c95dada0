/*
 * Stand-in for Firebase's push message: sender, data map and notification body.
 */
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    private final String from;
    private final Map<String, String> data;
    private final Notification notification;

    public RemoteMessage(String from, Map<String, String> data, String body) {
        this.from = from;
        this.data = data == null ? Collections.<String, String>emptyMap() : new HashMap<>(data);
        this.notification = body == null ? null : new Notification(body);
    }

    /** The data payload. */
    public Map<String, String> getData() {
        return data;
    }

    /** The sender. */
    public String getFrom() {
        return from;
    }

    /** The notification part, or null for a data-only message. */
    public Notification getNotification() {
        return notification;
    }

    /**
     * Unlike Firebase's class, this holds only the body, with no title, tag or other notification
     * fields.
     */
    public static class Notification {
        private final String body;

        Notification(String body) {
            this.body = body;
        }

        /** The notification body. */
        public String getBody() {
            return body;
        }
    }
}
