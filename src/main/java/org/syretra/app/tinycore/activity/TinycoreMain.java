/*
 * Runs the main screen: a navigation drawer, a toolbar switch that starts or stops
 * TinycoreService, a subtitle naming the active profile, and full-version unlocking through
 * billing. onCreate builds the drawer and, on a fresh launch, opens the profile list and may show
 * a rating or upgrade prompt. onStart registers a broadcast receiver for state changes, binds the
 * service and syncs the switch; onStop undoes both. Billing callbacks go through
 * setFullVersionUnlocked, which writes a preference, recomputes verify() && isVerified() and hands
 * the result to applyEnabledState. That rebuilds the drawer and updates the current fragment and
 * the service's overlay permission.
 */
package org.syretra.app.tinycore.activity;

import android.app.AlertDialog;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.syretra.app.tinycore.R;
import org.syretra.app.tinycore.service.TinycoreService;
import org.syretra.app.tinycore.view.SwitchCompatFix;

import unnamed.AboutDialog;
import unnamed.AppPreferences;
import unnamed.AlertDialogFragment;
import unnamed.BaseActivity;
import unnamed.BillingManager;
import unnamed.BroadcastHub;
import unnamed.DebugInfoDialog;
import unnamed.DialogHelper;
import unnamed.DrawerAdapter;
import unnamed.ItemAdapter;
import unnamed.MessageDialogFragment;
import unnamed.ProDialogs;
import unnamed.Profile;
import unnamed.ProfileListFragment;
import unnamed.ProfileStorage;
import unnamed.Purchase;
import unnamed.RatingDialogFragment;
import unnamed.ServiceBinder;
import unnamed.SettingsFragment;
import unnamed.StringDecoder;
import unnamed.SystemInfoFragment;

public final class TinycoreMain extends BaseActivity
        implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
        CompoundButton.OnCheckedChangeListener, BillingManager.PurchaseCallback,
        AlertDialogFragment.ButtonClickListener, ServiceBinder.ServiceListener {

    /**
     * Simple class name, used as a log tag.
     */
    private static final String TAG = TinycoreMain.class.getSimpleName();

    /**
     * Preference wrapper shared by the launch counter, the rating flag, the unlock key and the
     * active-profile lookup.
     */
    private AppPreferences prefs;
    // Billing:
    private BillingManager billingHelper;

    // Main layout:
    private DrawerLayout drawerLayout;
    /**
     * The drawer panel; it also serves as the argument for opening and closing the drawer.
     */
    private ListView drawerList;
    /**
     * Links the drawer to the toolbar's home icon; it is synced in onPostCreate and
     * onConfigurationChanged.
     */
    private ActionBarDrawerToggle drawerToggle;
    /**
     * Switch in the toolbar; its listener is this activity's onCheckedChanged.
     */
    private SwitchCompatFix enableSwitch;
    /**
     * Toolbar text view that shows the active-profile label built by updateActiveProfileLabel.
     */
    private TextView subtitleView;
    /**
     * Built on menuItems itself, so rebuildMenu changes the list in place and only needs to notify
     * the adapter.
     */
    private DrawerAdapter drawerAdapter;

    // Service:
    public ServiceBinder<TinycoreService> serviceBinder;

    // Billing:
    private Purchase fullVersionPurchase = null;

    /**
     * Drawer rows; the value of each SimpleItem selects the action in onItemClick and
     * onItemLongClick.
     */
    private final ArrayList<ItemAdapter.DrawerItem> menuItems = new ArrayList<>();
    /**
     * Counts long presses on the About row within this activity instance; it is not saved across
     * recreation.
     */
    private int debugTapCount = 0;

    /**
     * Set when a valid purchase loads and cleared once the thanks dialog is shown; it is saved
     * across recreation so the dialog is not lost.
     */
    private boolean showThanksDialog = false;

    @Override
    protected final void onCreate(final Bundle state) {
        super.onCreate(state);

        setContentView(R.layout.activity_tinycore);
        prefs = new AppPreferences(this);
        serviceBinder = new ServiceBinder<>(this, "main", this, TinycoreService.class);

        billingHelper = new BillingManager(this, this);

        drawerLayout = ((DrawerLayout) findViewById(R.id.drawer_layout));
        drawerList = ((ListView) findViewById(R.id.left_drawer));

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The toggle is added as a drawer listener so the home icon follows the drawer's open and
        // closed state.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, getToolbar(), R.string.drawer_open, R.string.drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);

        // Actionbar compat
        getDelegate().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getDelegate().getSupportActionBar().setDisplayShowTitleEnabled(false);

        final Toolbar bar = getToolbar();
        enableSwitch = ((SwitchCompatFix) bar.findViewById(R.id.enable_switch));
        enableSwitch.setOnCheckedChangeListener(this);

        subtitleView = (TextView) bar.findViewById(R.id.title);

        drawerAdapter = new DrawerAdapter(TinycoreMain.this, menuItems);
        drawerList.setAdapter(drawerAdapter);

        drawerList.setOnItemClickListener(this);
        drawerList.setOnItemLongClickListener(this);

        // Fills the drawer once up front; applyEnabledState rebuilds it again at the end of
        // onCreate.
        rebuildMenu();

        // Only a fresh launch opens the profile list and counts toward prompts; recreation keeps
        // the existing fragment.
        if(state == null) {
            openProfiles();
            prefs.setInt("startUpCount", prefs.getStartUpCount() + 1);
            if(!(verify() && isVerified())) {
                int startUpCount = prefs.getStartUpCount();
                // Prompts appear only when the launch count is a multiple of 4. For example, count
                // 8 gives 8/4 = 2, which is even, so the rating dialog shows while
                // "showSocialDialog" is true. Count 4 or 12 gives an odd quotient, so the upgrade
                // dialog shows. Once the rating dialog is answered the flag turns false, and every
                // later multiple of 4 shows the upgrade dialog.
                if(startUpCount % 4 == 0) {
                    if(prefs.prefs.getBoolean("showSocialDialog", true) && ((startUpCount / 4) % 2) != 1) {
                        RatingDialogFragment.RatingBuilder builder = new RatingDialogFragment.RatingBuilder();
                        builder.setMessageResId(R.string.dialog_rate_message)
                                .setPositiveButton(R.string.dialog_share_rate);
                        final RatingDialogFragment dialog = (RatingDialogFragment) builder.build();
                        dialog.show(getSupportFragmentManager(), "dialog-rate");
                    } else {
                        ProDialogs.showGetProDialog(getSupportFragmentManager());
                    }
                }
            }
        } else {
            // Restores a pending thanks dialog that was not yet shown before recreation.
            showThanksDialog = state.getBoolean("shouldShowAfterBuyingDialog", false);
        }

        final boolean fullVersionUnlocked = verify() && isVerified();
        applyEnabledState(fullVersionUnlocked);
    }

    @Override
    protected final void showPendingDialogs() {
        super.showPendingDialogs();
        // Show dialog
        if(showThanksDialog) {
            showThanksDialog = false;
            final FragmentManager host = getSupportFragmentManager();
            final MessageDialogFragment.MessageBuilder builder = new MessageDialogFragment.MessageBuilder();
            builder.setTitle(R.string.dialog_thanks_title);
            builder.setMessageResId(R.string.dialog_thanks_message);
            builder.setPositiveButton(R.string.dialog_thanks_positive);
            builder.setNegativeButton(0);
            builder.setCancelable(false);
            DialogHelper.showDialog(host, "dialog-thanks", MessageDialogFragment.class, builder.getArguments());
        }
    }

    @Override
    public final void onServiceBound(final Service service) {
        if(service instanceof TinycoreService) {
            // The service may draw its overlay only when the full version passes both checks.
            boolean allowed = verify() && isVerified();
            ((TinycoreService) service).setOverlayAllowed(allowed);
        }
    }

    @Override
    public final void onPurchasesLoaded(List<Purchase> purchases) {
        // A full_version purchase in state 0 unlocks and queues the thanks dialog; any other state
        // locks. If there is no such purchase, nothing changes.
        final Purchase fullVersion = BillingManager.findPurchaseByProductId(purchases, "full_version");
        if(fullVersion != null) {
            if(BillingManager.getPurchaseState(fullVersion) == 0) {
                fullVersionPurchase = fullVersion;
                setFullVersionUnlocked(true);
                showThanksDialog = true;
            } else {
                setFullVersionUnlocked(false);
            }
        }
    }

    @Override
    public final void onPurchaseError(int code) {
        // Code 6 is ignored only during a configuration change. Code 1 is dropped silently, code 4
        // shows a toast, code 7 unlocks just as a purchase would, and every other code shows the
        // billing error dialog.
        if(code != 6 || !isChangingConfigurations()) {
            switch (code) {
                case 1:
                    break;
                case 4:
                    Toast.makeText(this, R.string.message_iab_item_unavailable, Toast.LENGTH_LONG).show();
                    break;
                case 7:
                    setFullVersionUnlocked(true);
                    break;
                default:
                    BillingManager.showErrorDialog(getSupportFragmentManager());
                    break;
            }
        }
    }

    @Override
    public final void onInventoryLoaded(List<Purchase> purchases) {
        final Purchase fullVersion = BillingManager.findPurchaseByProductId(purchases, "full_version");
        // Unlocks or locks only when verify() disagrees with the inventory, so a matching state
        // causes no preference write or menu rebuild.
        if(fullVersion != null && BillingManager.getPurchaseState(fullVersion) == 0) {
            fullVersionPurchase = fullVersion;
            Boolean.valueOf(verify());
            if(!verify()) {
                setFullVersionUnlocked(true);
            }
        } else if(verify()) {
            setFullVersionUnlocked(false);
        }
    }

    @Override
    public final void onInventoryError(int code) {
        new StringBuilder("onListPurchasesFailed(").append(code).append(")");
    }

    @Override
    public final void onButtonClick(final AlertDialogFragment dialog, final int button) {
        final String tag = dialog.getTag();
        switch (tag) {
            case "dialog-fullversion":
                if (button == AlertDialog.BUTTON_POSITIVE) {
                    // Start the purchase flow for this In-App Billing item
                    billingHelper.launchPurchaseFlow(this, "full_version");
                }
                break;
            case "dialog-rate":
                // Any button press on the rating dialog stops future rating prompts, whatever
                // rating was given.
                prefs.prefs.edit().putBoolean("showSocialDialog", false).apply();
                final RatingDialogFragment rateDialog = (RatingDialogFragment) dialog;
                final int stars = (int) rateDialog.ratingBar.getRating();
                // Only ratings of 4 or more open the store page. The store app is tried first,
                // then a browser, and if both fail nothing is shown.
                if(stars >= 4) {
                    String packageName = getPackageName();
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
                        intent.setPackage("com.android.vending");
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
                            startActivity(intent);
                        } catch (ActivityNotFoundException e1) {
                        }
                    }
                }
                break;
        }
    }

    private void setFullVersionUnlocked(final boolean unlock) {

        final byte state = (byte) (unlock ? 7 : 0);
        verificationFlags = 7;
        // Unlock or lock settings:
        final String data = unlock ? StringDecoder.decode("BQFXBgcCU1VQVwABB1BcXF1UBgVTUFZRBwIFU1QBVFJRUF1dU1ACUlBQBlNWVQYCVldXB1NWAFMFUgICAVZWVA==") : "";

        // Writes the decoded value when unlocking and an empty string when locking.
        prefs.prefs.edit().putString("Key", data).apply();

        // The UI follows the recomputed verify() && isVerified() rather than the unlock argument
        // itself.
        applyEnabledState(verify() && isVerified());
    }

    private void openProfiles() {
        showFragment("profile", ProfileListFragment.class);
    }

    /**
     * An existing fragment with this tag is reused before a new one is created, and either way it
     * replaces whatever is in content_frame.
     */
    private Fragment showFragment(final String tag, final Class<? extends Fragment> instantiateClass) {
        final FragmentManager host = getSupportFragmentManager();
        Fragment fragment = host.findFragmentByTag(tag);
        if(fragment == null) {
            fragment = DialogHelper.instantiate(instantiateClass);
        }
        host.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).replace(R.id.content_frame, fragment, tag).commit();
        return fragment;
    }

    @Override
    public final void onCheckedChanged(final CompoundButton button, final boolean enable) {
        // From Android M on, the overlay permission is required first. Without it the switch is
        // reset and the grant dialog is shown instead of starting the service.
        if(enable && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
            enableSwitch.setChecked(false);
            PermissionGrantActivity.showGrantPermissionDialog(getSupportFragmentManager());
            return;
        }

        if(!enable) {
            TinycoreService.disable(this);
        } else {
            TinycoreService.enable(this);
        }
    }

    private void updateStatusText(final boolean enabled) {
        // The label follows the running state given by the caller, not necessarily the switch
        // position.
        if (enabled) {
            enableSwitch.setText(R.string.text_enabled);
        } else {
            enableSwitch.setText(R.string.text_disabled);
        }
    }

    @Override
    public final boolean onOptionsItemSelected(final MenuItem item) {
        final boolean result;
        if (item.getItemId() == android.R.id.home) {
            // Home toggles the drawer here rather than navigating up.
            if ( drawerLayout.isDrawerOpen(drawerList)) {
                drawerLayout.closeDrawer(drawerList);
            } else {
                drawerLayout.openDrawer(drawerList);
            }
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Single place where the full-version state reaches the drawer, the content fragment and the
     * bound service.
     */
    private void applyEnabledState(final boolean full) {
        rebuildMenu();
        final Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // Only content fragments that implement DialogHelper get the advanced-layout flag.
        if(fragment instanceof DialogHelper) {
            ((DialogHelper) fragment).setAdvancedLayoutEnabled(full);
        }
        // If the service is not bound yet, onServiceBound applies the same flag later.
        if(serviceBinder.service != null) {
            serviceBinder.service.setOverlayAllowed(full);
        }
    }

    /**
     * Values 0 to 5 are action codes read by onItemClick, not positions. The get-pro row exists
     * only while the full version is not verified, so positions shift by one between the two
     * states.
     */
    private void rebuildMenu() {
        menuItems.clear();
        menuItems.add(new DrawerAdapter.HeaderItem(getText(R.string.drawer_header_menu)));
        if(!(verify() && isVerified())) {
            menuItems.add(new DrawerAdapter.SimpleItem(getText(R.string.menu_main_getpro), 0));
        }
        menuItems.add(new DrawerAdapter.SimpleItem(getText(R.string.menu_main_profiles), 1));
        menuItems.add(new DrawerAdapter.SimpleItem(getText(R.string.menu_main_settings), 2));
        menuItems.add(new DrawerAdapter.SimpleItem(getText(R.string.menu_main_system_info), 5));
        menuItems.add(new DrawerAdapter.SimpleItem(getText(R.string.menu_main_about), 3));
        menuItems.add(new DrawerAdapter.SimpleItem(getText(R.string.menu_main_more_apps), 4));
        drawerAdapter.notifyDataSetChanged();
    }

    private Toolbar getToolbar() {
        return (Toolbar) findViewById(R.id.toolbar);
    }

    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(final Context context, final Intent intent) {
            // A missing "state" extra counts as enabled, because the default is 1.
            final boolean enabled = intent.getIntExtra("state", 1) == 1;
            updateStatusText(enabled);
            // The switch is changed only when it disagrees with the broadcast state.
            if(enabled != enableSwitch.isChecked()) {
                enableSwitch.setCheckedSilently(enabled);
            }
        }
    };

    @Override
    public final boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Rows whose view type is not 1, such as the header, are not cast to SimpleItem and do not
        // handle long presses.
        if (menuItems.get(position).getViewType() != 1) {
            return false;
        }
        final DrawerAdapter.SimpleItem item = (DrawerAdapter.SimpleItem) menuItems.get(position);
        switch (item.value) {
            case 3: {
                // The first five long presses on About are only counted; from the sixth on, the
                // debug dialog opens. Returning true consumes the press.
                if(debugTapCount < 5) {
                    debugTapCount++;
                    return true;
                }
                final DebugInfoDialog dialog = new DebugInfoDialog();
                dialog.show(getSupportFragmentManager(), "debug-dialog");
                return true;
            }
            case 4: {
                break;
            }
        }
        return false;
    }

    @Override
    public final void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        // Header rows are ignored, and because of this early return the drawer stays open when one
        // is tapped.
        if(menuItems.get(position).getViewType() != 1) {
            return;
        }
        final DrawerAdapter.SimpleItem item = (DrawerAdapter.SimpleItem) menuItems.get(position);
        switch (item.value) {
            case 0: {
                ProDialogs.showGetProDialog(getSupportFragmentManager());
                break;
            }
            case 1: {
                openProfiles();
                break;
            }
            case 2: {
                showFragment("main", SettingsFragment.class);
                break;
            }
            case 3: {
                final AboutDialog dialog = new AboutDialog();
                dialog.show(getSupportFragmentManager(), "dialog-about");
                break;
            }
            case 4: {
                final String devAccount = "Sample Studio";
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:" + devAccount));
                    intent.setPackage("com.android.vending");
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/search?q=pub:" + devAccount));
                        startActivity(intent);
                    } catch (ActivityNotFoundException e1) {
                    }
                }
                break;
            }
            case 5: {
                showFragment("systeminfo", SystemInfoFragment.class);
                break;
            }
            default: {
                break;
            }
        }
        // Every handled row closes the drawer, including those that only open a dialog or an
        // external app.
        drawerLayout.closeDrawer(drawerList);
    }

    @Override
    public final void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Keeps the drawer toggle's icon correct after a configuration change.
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    protected final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the pending thanks-dialog flag that onCreate restores.
        outState.putBoolean("shouldShowAfterBuyingDialog", showThanksDialog);
    }

    @Override
    protected final void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Request code 237 only shows a success toast on RESULT_OK and is not passed to super;
        // every other code is.
        if(requestCode == 237) {
            if(resultCode == RESULT_OK) {
                Toast.makeText(this, R.string.toast_grant_permission_success, Toast.LENGTH_LONG).show();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected final void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Called after state restore so the home icon matches whether the drawer is open.
        drawerToggle.syncState();
    }

    @Override
    protected final void onStart() {
        super.onStart();
        // Registered on every start and removed by hand in onStop, so broadcasts only update the
        // switch while the activity is visible.
        BroadcastHub.getInstance(this).registerReceiver(stateReceiver, new IntentFilter("org.syretra.app.tinycore.STATE_CHANGED"));
        final boolean enabled = TinycoreService.isRunning();

        updateActiveProfileLabel();
        updateStatusText(enabled);
        // The switch starts from TinycoreService.isRunning(); later changes come through
        // stateReceiver.
        enableSwitch.setCheckedSilently(enabled);

        // Binds with false here, unlike the profile editor, which binds with true.
        serviceBinder.bind(false);

        // If the user last left the service enabled but it is not running, it is restarted here.
        if(!enabled && prefs.prefs.getBoolean("userEnabled", false)) {
            TinycoreService.enable(this);
        }

        billingHelper.registerReceiver();
    }

    @Override
    protected final void onStop() {
        super.onStop();
        billingHelper.unregisterReceiver();
        // Unregister the state receiver from the local broadcast hub
        final BroadcastHub hub = BroadcastHub.getInstance(this);
        final BroadcastReceiver receiver = stateReceiver;
        final HashMap<BroadcastReceiver, ArrayList<BroadcastHub.ReceiverRecord>> receivers = hub.receivers;
        synchronized (receivers) {
            final ArrayList<BroadcastHub.ReceiverRecord> records = hub.receivers.remove(receiver);
            if(records != null) {
                // Loops run backwards so that removing by index does not skip the next entry.
                for(int i = records.size() - 1; i >= 0; i--) {
                    final BroadcastHub.ReceiverRecord record = records.get(i);
                    // Records are marked dead as well as removed.
                    record.dead = true;
                    for(int j = 0; j < record.filter.countActions(); j++) {
                        final String action = record.filter.getAction(j);
                        final ArrayList<BroadcastHub.ReceiverRecord> actionRecords = hub.actions.get(action);
                        if(actionRecords != null) {
                            for(int k = actionRecords.size() - 1; k >= 0; k--) {
                                final BroadcastHub.ReceiverRecord actionRecord = actionRecords.get(k);
                                if(actionRecord.receiver == receiver) {
                                    actionRecord.dead = true;
                                    actionRecords.remove(k);
                                }
                            }
                            // Action lists left empty are dropped, so the map does not keep keys
                            // with no receivers.
                            if(actionRecords.size() <= 0) {
                                hub.actions.remove(action);
                            }
                        }
                    }
                }
            }
        }
        // Unbinding last means the service stays bound while the receivers are being removed.
        serviceBinder.unbind();
    }

    /**
     * Builds a bold heading and, on a second line, the active profile's name, the default profile
     * name if the name is empty, or the default-active text if the profile can't be loaded.
     */
    public final void updateActiveProfileLabel() {
        SpannableStringBuilder text = new SpannableStringBuilder(getString(R.string.text_active_profile));
        // The span covers only the heading, because its end is set before the name is appended.
        text.setSpan(new StyleSpan(Typeface.BOLD), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        try {
            final Profile profile = ProfileStorage.load(this, prefs.getCurrentProfileId());
            if(TextUtils.isEmpty(profile.name)) {
                text.append("\n").append(getString(R.string.text_profile_default_name));
            } else {
                text.append("\n").append(profile.name);
            }
        } catch (IOException e) {
            text.append("\n").append(getString(R.string.text_active_profile_default));
        }

        subtitleView.setText(text, TextView.BufferType.SPANNABLE);
    }
}
