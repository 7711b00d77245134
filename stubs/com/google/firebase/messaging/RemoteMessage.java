// Stand-in for Firebase Cloud Messaging's RemoteMessage: a received message with its data map.
// Built with the Builder by the stand-in FirebaseMessagingService from the delivered intent.
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
    private final Map<String, String> mData;

    private RemoteMessage(Map<String, String> data) {
        mData = Collections.unmodifiableMap(new HashMap<>(data));
    }

    public Map<String, String> getData() {
        return mData;
    }

    public static class Builder {
        private final Map<String, String> mData = new HashMap<>();

        public Builder addData(String key, String value) {
            mData.put(key, value);
            return this;
        }

        public RemoteMessage build() {
            return new RemoteMessage(mData);
        }
    }
}
