/*
 * Simulates, for Robolectric tests, the service lifecycle that a device would run. `reset` points
 * every service in the manifest at a binder that answers nothing. `runServices` reads the start
 * and stop requests that the shadow application has recorded and creates, starts or destroys
 * services through `ServiceController`s. The static `running` map is shared by all of these calls,
 * so `reset` must come before a test and `stopAll` after it. The same map lets `service` hand the
 * live instance to assertions. The drawer helpers find entries by their text and click them by
 * adapter position.
 */
package org.syretra.app.tinycore;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Messenger;
import android.widget.ListView;

import com.android.vending.billing.InAppBillingService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.syretra.app.tinycore.activity.TinycoreMain;

import unnamed.DrawerAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does for the tests what Android does with the app's services and Robolectric leaves out: a
 * started service is created and started and its bound clients connect, a stopped one is destroyed
 * and they disconnect, and a binding to a service that does not run gets no answer.
 */
public final class Host {
    /**
     * Keyed by the service's class name and holding only the services that `runServices` created.
     * It is static, so it outlives a test unless `reset` or `stopAll` empties it.
     */
    private static final Map<String, ServiceController<? extends Service>> running = new HashMap<>();

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Called before each test: no service of the app runs, and the store knows no purchase.
     */
    public static void reset() throws Exception {
        running.clear();
        InAppBillingService.reset();
        // Every service that the package manager lists gets a binding; this assumes the app
        // declares at least one, since `services` would otherwise be null.
        for (ServiceInfo info : app().getPackageManager().getPackageInfo(app().getPackageName(), PackageManager.GET_SERVICES).services) {
            shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), info.name), nobody());
        }
    }

    /**
     * Carries out the start and stop requests made so far, and runs what they posted.
     */
    public static void runServices() throws ClassNotFoundException {
        ShadowApplication shadow = shadowOf(app());
        // Repeats whole passes until one finds no start, no stop and no service that stopped
        // itself, because each of these can post work that asks for more.
        boolean again = true;
        while (again) {
            again = false;
            // Runs posted messages first, so requests made from them are seen in this pass.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            while ((intent = shadow.getNextStartedService()) != null) {
                // Robolectric lists each bindService intent here too; the app's starts all carry
                // an action, its bindings none.
                if (intent.getAction() == null) continue;
                again = true;
                String name = intent.getComponent().getClassName();
                ServiceController<? extends Service> controller = running.get(name);
                // A service seen for the first time is created, registered, and then bound before
                // its first start command.
                if (controller == null) {
                    controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                    running.put(name, controller);
                    // A service that stops itself in `onCreate` is destroyed at once and gets no
                    // start command.
                    if (shadowOf(controller.get()).isStoppedBySelf()) {
                        destroy(name);
                        continue;
                    }
                    // The start intent is also used for `onBind`; its binder replaces the silent
                    // one, so later `bindService` calls reach the service.
                    IBinder binder = controller.get().onBind(intent);
                    shadow.setComponentNameAndServiceForBindService(intent.getComponent(), binder);
                    // Every live connection is told about the component, whatever service it was
                    // bound for.
                    for (ServiceConnection connection : liveConnections()) {
                        connection.onServiceConnected(intent.getComponent(), binder);
                    }
                }
                // Each start, first or repeated, is delivered with flags 0 and start id 1.
                controller.withIntent(intent).startCommand(0, 1);
            }
            while ((intent = shadow.getNextStoppedService()) != null) {
                again = true;
                // A stop for a service that is not running is consumed and ignored.
                if (running.containsKey(intent.getComponent().getClassName())) {
                    destroy(intent.getComponent().getClassName());
                }
            }
            // The names are copied first because `destroy` removes entries from the map while the
            // loop runs.
            for (String name : running.keySet().toArray(new String[0])) {
                if (shadowOf(running.get(name).get()).isStoppedBySelf()) {
                    again = true;
                    destroy(name);
                }
            }
        }
    }

    /**
     * Returns null when the service is not running, which includes after it was destroyed.
     */
    public static <T extends Service> T service(Class<T> serviceClass) {
        ServiceController<? extends Service> controller = running.get(serviceClass.getName());
        return controller == null ? null : serviceClass.cast(controller.get());
    }

    /**
     * Robolectric connects every binding; to a service that does not run, this binder answers nothing.
     */
    private static IBinder nobody() {
        // A new binder on each call, backed by a handler on the main looper.
        return new Messenger(new Handler(Looper.getMainLooper())).getBinder();
    }

    /**
     * The bound connections minus those that were unbound; `remove` takes out one occurrence for
     * each unbind.
     */
    private static List<ServiceConnection> liveConnections() {
        List<ServiceConnection> live = new ArrayList<>(shadowOf(app()).getBoundServiceConnections());
        for (ServiceConnection gone : shadowOf(app()).getUnboundServiceConnections()) {
            live.remove(gone);
        }
        return live;
    }

    /**
     * The name must be in `running`, or `remove` returns null and `destroy` throws. The component
     * is then pointed back at the silent binder, so a later bind does not reach the destroyed
     * instance.
     */
    private static void destroy(String name) {
        running.remove(name).destroy();
        ComponentName component = new ComponentName(app(), name);
        shadowOf(app()).setComponentNameAndServiceForBindService(component, nobody());
        for (ServiceConnection connection : liveConnections()) {
            connection.onServiceDisconnected(component);
        }
    }

    /**
     * Called after each test, so that the next one starts with no service of this one.
     */
    public static void stopAll() {
        // Copies the names because `destroy` changes the map; each live connection is told once
        // for every service destroyed.
        for (String name : running.keySet().toArray(new String[0])) {
            destroy(name);
        }
    }

    /**
     * The entries of the main screen's drawer.
     */
    public static List<String> drawerEntries(TinycoreMain main) {
        ListView list = main.findViewById(R.id.left_drawer);
        List<String> entries = new ArrayList<>();
        // Only `SimpleItem`s are collected, so an index in the result may differ from that item's
        // position in the adapter.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof DrawerAdapter.SimpleItem) entries.add(((DrawerAdapter.SimpleItem) item).text.toString());
        }
        return entries;
    }

    public static void clickDrawer(TinycoreMain main, String entry) {
        ListView list = main.findViewById(R.id.left_drawer);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof DrawerAdapter.SimpleItem && ((DrawerAdapter.SimpleItem) item).text.toString().equals(entry)) {
                // The adapter position is clicked with no view, and the looper is idled so the
                // fragment changes the click posts are done before returning.
                list.performItemClick(null, i, 0);
                shadowOf(android.os.Looper.getMainLooper()).idle();
                return;
            }
        }
        // Fails the test when no `SimpleItem` has exactly that text.
        throw new AssertionError("no drawer entry " + entry);
    }
}
