// Stand-in for Firebase's RemoteMessage (Firebase can't be had in this build): a push message's
// data, built from the extras the host delivers.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    private final Map<String, String> data = new HashMap<>();

    public RemoteMessage(Bundle extras) {
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            if (value != null) {
                data.put(key, String.valueOf(value));
            }
        }
    }

    public Map<String, String> getData() {
        return data;
    }
}
