/*
 * The client side of the Messenger handshake with a MessengerService subclass. bind asks the
 * system to bind, and onServiceConnected wraps the returned binder and sends message 1 with this
 * client's id and its own Messenger as replyTo. The service answers with message 3 carrying its
 * instance, which handleMessage stores and passes to the listener. unbind sends message 2 to
 * deregister and then unbinds, and onServiceDisconnected drops both references.
 */
package unnamed;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

public final class ServiceBinder<E extends MessengerService> extends Handler implements ServiceConnection {
    /**
     * Null until message 3 arrives, and null again after a disconnect, so callers check it before
     * use.
     */
    public E service;
    /**
     * The key under which the service stores this client's Messenger. Two binders using the same
     * id replace each other's map entry.
     */
    private final String clientId;
    private final Context context;
    private final ServiceListener listener;
    private final Class<E> serviceClass;
    /**
     * Guards unbind so that unbindService is attempted only after bindService has returned true.
     */
    private boolean bound = false;
    private Messenger serviceMessenger = null;
    private final Messenger clientMessenger = new Messenger(this);

    public interface ServiceListener {
        void onServiceBound(Service service);
    }

    public ServiceBinder(Context context, String clientId, ServiceListener listener, Class<E> serviceClass) {
        this.listener = listener;
        this.context = context;
        this.serviceClass = serviceClass;
        this.clientId = clientId;
    }

    public final void unbind() {
        if (this.bound) {
            if (this.serviceMessenger != null) {
                // Message 2 carries the id, and the service removes that client's entry on
                // receiving it.
                Message msg = Message.obtain(null, 2, this.clientId);
                msg.replyTo = this.serviceMessenger;
                try {
                    this.serviceMessenger.send(msg);
                } catch (RemoteException ignored) {
                }
            }
            try {
                // unbindService throws IllegalArgumentException for a connection that is not
                // registered; that exception is ignored here, and bound is cleared either way.
                this.context.unbindService(this);
            } catch (IllegalArgumentException ignored) {
            }
            this.bound = false;
        }
    }

    public final void bind(boolean autoCreate) {
        // With 0 instead of BIND_AUTO_CREATE, the connection only happens if the service is already
        // running. bound records whether bindService accepted the request.
        this.bound = this.context.bindService(new Intent(this.context, this.serviceClass), this, autoCreate ? Context.BIND_AUTO_CREATE : 0);
    }

    @Override // android.os.Handler
    public final void handleMessage(Message msg) {
        switch (msg.what) {
            case 3:
                // obj is the service object sent by ClientRegistryHandler, and the unchecked cast
                // assumes it is of type E.
                this.service = (E) msg.obj;
                if (this.listener != null) {
                    this.listener.onServiceBound(this.service);
                    return;
                }
                return;
            default:
                super.handleMessage(msg);
                return;
        }
    }

    @Override // android.content.ServiceConnection
    public final void onServiceConnected(ComponentName name, IBinder service) {
        this.serviceMessenger = new Messenger(service);
        // If sending this registration fails, the service never replies and service stays null.
        Message msg = Message.obtain(null, 1, this.clientId);
        msg.replyTo = this.clientMessenger;
        try {
            this.serviceMessenger.send(msg);
        } catch (RemoteException ignored) {
        }
    }

    @Override // android.content.ServiceConnection
    public final void onServiceDisconnected(ComponentName name) {
        // With serviceMessenger null, unbind skips the deregistration message. bound is left
        // unchanged, so unbindService is still called.
        this.serviceMessenger = null;
        this.service = null;
    }
}
