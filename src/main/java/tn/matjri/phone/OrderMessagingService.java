/*
 * Receives Firebase messaging callbacks: each incoming message's data map goes to OrderPush.show,
 * and each new registration token goes to OrderPush.tokenChanged.
 */
package tn.matjri.phone;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public final class OrderMessagingService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage remote) {
        OrderPush.show(this, remote.getData());
    }

    @Override
    public void onNewToken(String token) {
        OrderPush.tokenChanged(this, token);
    }
}
