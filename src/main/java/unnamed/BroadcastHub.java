/*
 * Keeps a process-wide registry of receivers and delivers intents to them synchronously.
 * registerReceiver files one ReceiverRecord under its receiver and under each action of its
 * filter. sendBroadcast looks up records by the intent's action, matches each filter and calls
 * onReceive. The singleton keeps the application context, which is used for matching and delivery
 * whatever context a caller passes.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Broadcasts inside the app's process. The tables are public so that a receiver can be taken out
 * of them directly; both are guarded by the lock on receivers.
 */
public final class BroadcastHub {
    /**
     * Created on first use inside the synchronized getInstance.
     */
    private static BroadcastHub instance;

    private final Context context;
    public final HashMap<BroadcastReceiver, ArrayList<ReceiverRecord>> receivers = new HashMap<>();
    public final HashMap<String, ArrayList<ReceiverRecord>> actions = new HashMap<>();

    public static final class ReceiverRecord {
        public final IntentFilter filter;
        public final BroadcastReceiver receiver;
        /**
         * A record marked dead is skipped both while matching and again just before its call.
         */
        public boolean dead;

        ReceiverRecord(IntentFilter filter, BroadcastReceiver receiver) {
            this.filter = filter;
            this.receiver = receiver;
        }
    }

    private BroadcastHub(Context context) {
        this.context = context;
    }

    public static synchronized BroadcastHub getInstance(Context context) {
        if (instance == null) {
            // Taking the application context keeps the hub from holding on to whichever activity
            // called first.
            instance = new BroadcastHub(context.getApplicationContext());
        }
        return instance;
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        synchronized (receivers) {
            ReceiverRecord record = new ReceiverRecord(filter, receiver);
            // A receiver registered twice gets two records, and one matching intent then reaches
            // it once per record.
            ArrayList<ReceiverRecord> records = receivers.get(receiver);
            if (records == null) {
                records = new ArrayList<>(1);
                receivers.put(receiver, records);
            }
            records.add(record);
            // A filter with no actions is stored under its receiver only, so sendBroadcast never
            // finds it.
            for (int i = 0; i < filter.countActions(); i++) {
                ArrayList<ReceiverRecord> entries = actions.get(filter.getAction(i));
                if (entries == null) {
                    entries = new ArrayList<>(1);
                    actions.put(filter.getAction(i), entries);
                }
                entries.add(record);
            }
        }
    }

    /**
     * Delivers the intent at once, on the calling thread, to every live receiver whose filter
     * matches it. Returns false when none did.
     */
    public boolean sendBroadcast(Intent intent) {
        ArrayList<ReceiverRecord> matches = new ArrayList<>();
        synchronized (receivers) {
            ArrayList<ReceiverRecord> entries = actions.get(intent.getAction());
            if (entries != null) {
                for (ReceiverRecord record : entries) {
                    // match returns a negative code when the filter does not match. Passing false
                    // means the intent's type is used as it is, without a content-resolver lookup.
                    if (!record.dead && record.filter.match(context.getContentResolver(), intent, false, "BroadcastHub") >= 0) {
                        matches.add(record);
                    }
                }
            }
        }
        // Matches are collected under the lock but called after it is released. This lets
        // onReceive register receivers without touching a list being iterated, and keeps other
        // threads from waiting on a slow receiver.
        for (ReceiverRecord record : matches) {
            if (!record.dead) {
                record.receiver.onReceive(context, intent);
            }
        }
        // True when any record matched, even one marked dead before it was called.
        return !matches.isEmpty();
    }
}
