// Stands in for Firebase Messaging: there is no push service here, so the token and topic tasks both fail.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import java.io.IOException;

public final class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private FirebaseMessaging() {}

    public static FirebaseMessaging getInstance() { return INSTANCE; }
    public Task<String> getToken() { return new Task<>(null, unavailable()); }
    public Task<Void> subscribeToTopic(String topic) { return new Task<>(null, unavailable()); }

    private static Exception unavailable() { return new IOException("Push messaging is not available: no Firebase service here"); }
}
