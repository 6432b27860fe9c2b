/*
 * Keeps a map from client id to reply Messenger on behalf of a service. Message 1 stores the
 * sender's replyTo under the id in obj and answers with message 3 carrying the service object.
 * Message 2 removes the id, and any other code goes to the base Handler. ServiceBinder sends codes
 * 1 and 2 and handles code 3.
 */
package unnamed;

import android.app.Service;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.HashMap;

public final class ClientRegistryHandler extends Handler {
    private final HashMap<String, Messenger> clients = new HashMap<>();
    private final Service service;

    public ClientRegistryHandler(Service service) {
        this.service = service;
    }

    @Override // android.os.Handler
    public final void handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                this.clients.put((String) msg.obj, msg.replyTo);
                String clientId = (String) msg.obj;
                Messenger replyTo = msg.replyTo;
                try {
                    replyTo.send(Message.obtain(null, 3, this.service));
                } catch (RemoteException e) {
                    this.clients.remove(clientId);
                }
                return;
            case 2:
                this.clients.remove(msg.obj);
                return;
            default:
                super.handleMessage(msg);
                return;
        }
    }
}
