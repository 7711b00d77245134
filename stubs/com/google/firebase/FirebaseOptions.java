// Stand-in for Firebase's com.google.firebase.FirebaseOptions: the options an app is initialized
// with, made through its Builder.
package com.google.firebase;

import android.text.TextUtils;

public final class FirebaseOptions {
    private final String mGcmSenderId;

    /**
     * Only the sender id is kept from the Builder; the real FirebaseOptions also keeps the API
     * key, application id, database URL and storage bucket, each with a getter.
     */
    private FirebaseOptions(Builder b) {
        mGcmSenderId = b.mGcmSenderId;
    }

    public String getGcmSenderId() {
        return mGcmSenderId;
    }

    public static final class Builder {
        private String mApiKey;
        private String mApplicationId;
        private String mDatabaseUrl;
        private String mGcmSenderId;
        private String mStorageBucket;

        public Builder() {
        }

        public Builder setApiKey(String apiKey) {
            mApiKey = apiKey;
            return this;
        }

        public Builder setApplicationId(String applicationId) {
            mApplicationId = applicationId;
            return this;
        }

        public Builder setDatabaseUrl(String databaseUrl) {
            mDatabaseUrl = databaseUrl;
            return this;
        }

        public Builder setGcmSenderId(String gcmSenderId) {
            mGcmSenderId = gcmSenderId;
            return this;
        }

        public Builder setStorageBucket(String storageBucket) {
            mStorageBucket = storageBucket;
            return this;
        }

        /**
         * @throws IllegalStateException if the application id or the API key is missing.
         */
        public FirebaseOptions build() {
            if (TextUtils.isEmpty(mApplicationId)) {
                throw new IllegalStateException("ApplicationId must be set.");
            }
            if (TextUtils.isEmpty(mApiKey)) {
                throw new IllegalStateException("ApiKey must be set.");
            }
            return new FirebaseOptions(this);
        }
    }
}
