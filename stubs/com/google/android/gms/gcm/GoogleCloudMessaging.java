// Stand-in for Google Cloud Messaging (play-services-gcm), which no registry serves: no push
// service is reached; register() makes the registration id locally, one per sender list and
// process.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class GoogleCloudMessaging {

    private static GoogleCloudMessaging sInstance;

    private final Map<String, String> mRegistrationIds = new HashMap<String, String>();
    private final String mInstanceId = UUID.randomUUID().toString();

    private GoogleCloudMessaging() {
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleCloudMessaging();
        }
        return sInstance;
    }

    public synchronized String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0) {
            throw new IllegalArgumentException("No senderIds");
        }
        StringBuilder senders = new StringBuilder();
        for (String senderId : senderIds) {
            if (senderId == null || senderId.isEmpty()) {
                throw new IOException("INVALID_SENDER");
            }
            if (senders.length() > 0) {
                senders.append(',');
            }
            senders.append(senderId);
        }
        String key = senders.toString();
        String registrationId = mRegistrationIds.get(key);
        if (registrationId == null) {
            // The id is made offline from the comma-joined sender list and this process's random
            // id, so ("a","b") and ("b","a") get different ids. The real library obtains the id
            // from the push servers.
            registrationId = "standin:" + UUID.nameUUIDFromBytes((key + ":" + mInstanceId).getBytes()).toString();
            mRegistrationIds.put(key, registrationId);
        }
        return registrationId;
    }
}
