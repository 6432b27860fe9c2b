/*
 * Main screen of the app. A navigation drawer lists the configured monitors next to main,
 * notification and upgrade entries, and picking one swaps a fragment into the content frame. The
 * list of CellConfig monitors is owned here: it is loaded from Settings, edited by fragments
 * through getMonitor, refreshMonitor and removeMonitor, saved back to Settings and pushed to
 * TinycoreService over a ServiceConnection. Billing callbacks flip the fullVersion flag, persist a
 * key in Settings and refresh the pro-only UI through updateFullVersionUi. The action-bar switch
 * starts and stops the service.
 */
package org.syretra.app.tinycore;

import android.app.Activity;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.lang.reflect.Method;
import java.util.ArrayList;

import org.jraf.android.backport.switchwidget.Switch;
import org.syretra.app.tinycore.billing.Base64Util;
import org.syretra.app.tinycore.billing.IabResult;
import org.syretra.app.tinycore.billing.Inventory;
import org.syretra.app.tinycore.billing.Purchase;
import org.syretra.app.tinycore.dialog.AboutDialog;
import org.syretra.app.tinycore.dialog.DialogListener;
import org.syretra.app.tinycore.dialog.MessageDialog;
import org.syretra.app.tinycore.settings.Settings;
import org.syretra.app.tinycore.system.CpuInfo;
import org.syretra.app.tinycore.system.DisplayMode;
import org.syretra.app.tinycore.system.UpdateClock;

public class TinycoreMain extends SherlockFragmentActivity implements OnClickListener,
OnItemClickListener, OnItemLongClickListener, OnCheckedChangeListener, ServiceListener,
DialogListener, ActivityResultListener{

	
	/**
	 * These hold the fragments last shown, so onCheckedChanged can refresh them when the service
	 * is enabled. Each stays null until its show method has run.
	 */
	private NotificationFragment notificationFragment;
	private MainFragment mainFragment;
	
	private ActionBarDrawerToggle drawerToggle;
	private DrawerLayout drawerLayout;
	private View leftDrawer;
	private ListView monitorList;
	private TextView fullVersionButton;

	private Switch enableSwitch;

	private MonitorAdapter monitorAdapter;
	private Settings settings;
	private ServiceConnection serviceConnection;
	
	/**
	 * Copied from fullVersion on every isFullVersion call, and read back by hasProAccess.
	 */
	private boolean fullVersionCached = false;
	/**
	 * Set in onCreate by comparing the stored "Key" setting with a decrypted constant, and changed
	 * afterwards only by the billing callbacks.
	 */
	private boolean fullVersion = false;
	/**
	 * Holds the position picked by a long press until the remove dialog answers as request 0; -1
	 * means no removal is pending. It survives recreation through the "removeId" bundle entry.
	 */
	private int removePosition = -1;
	/**
	 * hasSavedState is true exactly when savedArray is non-null. Both are filled by
	 * loadDisplayState and exposed through hasSavedStateFlag and getSavedArray.
	 */
	private boolean hasSavedState = false;
	private int[] savedArray = null;
	/**
	 * Stays 1 until loadDisplayState replaces it with DisplayMode.getMode().
	 */
	private int displayMode = 1;
	private long lastUpdate = 0;
	private BillingHelper billingHelper;

	/**
	 * This one list instance is shared with monitorAdapter. reloadMonitors refills it in place
	 * rather than replacing it, so the adapter keeps seeing the same list.
	 */
	private ArrayList<CellConfig> monitors = new ArrayList<CellConfig>();
	/**
	 * Drawer position of the monitor page in the content frame, or -1 while the main or
	 * notification fragment is shown; removeMonitor checks it.
	 */
	private int checkedPosition = -1;

	/**
	 * Takes a snapshot of the display mode, the per-core frequencies and the last CPU update time.
	 * It runs only from onCreate, so the values are not refreshed later.
	 */
	private void loadDisplayState() {
		//Display mode
		displayMode = DisplayMode.getMode();

		savedArray = CpuInfo.getCoreFrequencies();
		hasSavedState = savedArray != null;

		//Last update CPU
		lastUpdate = UpdateClock.getLastUpdateTime();

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_tinycore);
		
		//Prevent debuging
		if((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
			finish();


		// Settings must be initialized before the first Settings instance is created.
		Settings.initialize(this);
		settings = new Settings(this);
		
		// The connection is only created here; binding happens in onCheckedChanged when the switch
		// turns on.
		serviceConnection = new ServiceConnection(this, this, TinycoreService.class);
		
		// Setup starts early because request 21 in handleActivityResult checks isSetupComplete and
		// shows a toast when setup hasn't finished.
		billingHelper = new BillingHelper(getApplicationContext(), this);
		billingHelper.startSetup();
		
		// The same decrypted value is written to "Key" after a confirmed purchase or inventory
		// check, so a match here means ownership was recorded on an earlier run.
		fullVersion = settings.getString("Key", "").equals(StringCipher.decrypt("BQFXBgcCU1VQVwABB1BcXF1UBgVTUFZRBwIFU1QBVFJRUF1dU1ACUlBQBlNWVQYCVldXB1NWAFMFUgICAVZWVA==", 100));
		
		//Drawer views
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		leftDrawer = findViewById(R.id.left_drawer);
		
		//Initialize drawer and actionbar
		drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.drawable.ic_navigation_drawer, R.string.drawer_open, R.string.drawer_close);
		// The toggle receives drawer events so the action-bar icon follows the drawer;
		// onPostCreate and onConfigurationChanged keep it in sync.
		drawerLayout.setDrawerListener(drawerToggle);

		// With home-as-up enabled, the home button reaches onOptionsItemSelected as
		// android.R.id.home, which opens or closes the drawer.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setCustomView(R.layout.actionbar_view);
		// The switch lives in the custom action-bar view, so it is looked up there rather than in
		// the activity layout.
		enableSwitch = (Switch) getSupportActionBar().getCustomView().findViewById(R.id.enable_switch);
		// The listener is registered before the running-service check below. As a result,
		// setChecked(true) there fires onCheckedChanged, which saves state and binds to the
		// running service.
		enableSwitch.setOnCheckedChangeListener(this);

		//Class views
		monitorList = (ListView) findViewById(R.id.lv_monitors);

		//Class buttons
		TextView mainButton = (TextView) findViewById(R.id.bt_main);
		mainButton.setOnClickListener(this);

		TextView notificationButton = (TextView) findViewById(R.id.bt_notification);
		notificationButton.setOnClickListener(this);

		fullVersionButton = (TextView) findViewById(R.id.bt_fullversion);
		fullVersionButton.setOnClickListener(this);

		ImageButton addMonitorButton = (ImageButton) findViewById(R.id.bt_add_monitor);
		addMonitorButton.setOnClickListener(this);

		//List
		monitorAdapter = new MonitorAdapter(this, monitors);
		// The adapter wraps the monitors list itself, so every change to that list has to be
		// followed by notifyDataSetChanged.
		monitorList.setAdapter(monitorAdapter);
		monitorList.setOnItemClickListener(this);
		monitorList.setOnItemLongClickListener(this);


		// This runs only on a fresh start; after recreation the fragment manager restores the
		// fragment that was showing.
		if(savedInstanceState == null)
			showMainFragment();

		//load display state
		loadDisplayState();
		//load monitors
		reloadMonitors();

		//update interface
		if(TinycoreService.isServiceRunning(this, TinycoreService.class))
			enableSwitch.setChecked(true);		
		
		// These prompts run only on a fresh start and only without the full version. On count 0
		// the drawer opens, and since 0 % 4 == 0 a dialog shows too. Counts 1 to 3 show nothing; 4
		// and 8 show a dialog again. With sharing enabled and count 4, 4 % 2 is 0, so share dialog
		// 3 appears. The count is incremented after the checks, so the first launch sees 0.
		if(savedInstanceState == null && !isFullVersion() && !hasProAccess()){
			int timesLaunched = settings.getLaunchCount();
			
			//Open the drawer on the first run
			if(timesLaunched == 0){
				drawerLayout.openDrawer(leftDrawer);
			}
			
			if(timesLaunched % 4 == 0){
				if(settings.isShareDialogEnabled()){
					//Show share maybe show upgrade
					if(timesLaunched % 2 == 1){
						ProUpgrade.showUpgrade(getSupportFragmentManager());
					} else {
						// Dialog id 3 answers through handleActivityResult as request 3: RESULT_OK
						// opens the store page and -2 opens a share chooser.
						MessageDialog.create(3, R.string.dialog_share_title, R.string.dialog_share_message, R.string.dialog_share_rate, R.string.dialog_share_share).show(getSupportFragmentManager(), "3");
					}
				} else {
					//Show upgrade
					ProUpgrade.showUpgrade(getSupportFragmentManager());
				}
			}
			settings.incrementLaunchCount();
		}

		// Pro-only UI is set once at startup; the billing callbacks call this again whenever
		// ownership changes.
		updateFullVersionUi(isFullVersion() && hasProAccess());
	}

	@Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        drawerToggle.syncState();
    }
	
	@Override
	protected void onStart() {
		super.onStart();

		//Shitty protection
		try {
			// Gets the package's signing info by reflection, with the method and package names
			// kept in Base64. It hashes the first signature and compares the Base64 of that hash's
			// decimal text with a fixed string. A mismatch or any exception ends the activity with
			// finish().
			String firstMethodName = new String(Base64Util.decode("Z2V0UGFja2FnZU1hbmFnZXI=\n"));
			String secondMethodName = new String(Base64Util.decode("Z2V0UGFja2FnZUluZm8=\n"));
			String argument = new String(Base64Util.decode("b3JnLm5lb3RlY2guYXBwLnRpbnljb3Jl"));
			Object o = getClass().getMethod(firstMethodName).invoke(this);
			Method m = o.getClass().getMethod(secondMethodName, String.class, int.class);
			PackageInfo pi = (PackageInfo) m.invoke(o, argument, PackageManager.GET_SIGNATURES);
			// hashCode yields an int, and its decimal text, including a leading minus sign if
			// negative, is what gets Base64-encoded and compared.
			int hash = pi.signatures[0].hashCode();
			String encodedHash = Base64Util.encode((""+hash).getBytes());
			if(!"LTQ3NDQ2MTgwNg==".equals(encodedHash))
				finish();
		} catch(Exception ex){
			ex.printStackTrace();
			finish();
		}
		// The label is refreshed each time the activity starts, since the service can start or
		// stop while the activity is away.
		boolean isRunning =TinycoreService.isServiceRunning(this, TinycoreService.class);
		updateEnabledText(isRunning);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only the pending removal position goes into the bundle; the monitors are persisted to
		// Settings by saveMonitors.
		outState.putInt("removeId", removePosition);
		saveMonitors();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		removePosition = savedInstanceState.getInt("removeId", -1);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			// Any Throwable from unbinding is only logged, so teardown always completes.
			serviceConnection.unbind();
		} catch (Throwable t) {
			Log.e("Tinycore", "Could not unbind from service", t);
		}
	}
	
	
	private void updateEnabledText(boolean isRunning) {
		if(isRunning){
			enableSwitch.setText(R.string.drawer_header_enabled);
		} else {
			enableSwitch.setText(R.string.drawer_header_disabled);
		}
	}

	private void showMonitorFragment(int position){
		final FragmentManager fm = getSupportFragmentManager();
		Fragment fragment = new MonitorFragment();
		final Bundle args = new Bundle();
		args.putInt("monitorPos", position);
		fragment.setArguments(args);
		// replace drops whatever fragment was in the content frame. A new MonitorFragment is built
		// every time and receives its position through the "monitorPos" argument.
		fm.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).replace(R.id.content_frame, fragment).commit();
		checkedPosition = position;
		monitorList.setItemChecked(position, true);
		drawerLayout.closeDrawer(leftDrawer);
	}

	private void showMainFragment(){
		final FragmentManager fm = getSupportFragmentManager();
		// Reuses the fragment tagged "main" if the manager still holds it, so the mainFragment
		// field points at the instance the manager already knows.
		mainFragment = (MainFragment) fm.findFragmentByTag("main");
		if(mainFragment == null)
			mainFragment = new MainFragment();
		fm.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).replace(R.id.content_frame, mainFragment, "main").commit();
		// -1 tells removeMonitor that no monitor page is showing.
		checkedPosition = -1;
	}
	
	private void showNotificationFragment(){
		final FragmentManager fm = getSupportFragmentManager();
		notificationFragment = (NotificationFragment) fm.findFragmentByTag("notification");
		if(notificationFragment == null)
			notificationFragment = new NotificationFragment();
		fm.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).replace(R.id.content_frame, notificationFragment, "notification").commit();
		checkedPosition = -1;
	}

	private void reloadMonitors(){
		//load monitors
		monitors.clear();
		// Settings is read back in full, so any in-memory edits that weren't saved are discarded.
		monitors.addAll(settings.getMonitors());
		monitorAdapter.notifyDataSetChanged();
	}

	private void addMonitor(){
		//Check license
		if(!isFullVersion() && !hasProAccess() && (monitors.size() + 1) > 1){
			MessageDialog.create(1, 0, R.string.dialog_message_monitors_full_version, R.string.dialog_button_ok, 0).show(getSupportFragmentManager(), "1");
			return;
		} else if(monitors.size() > 9){
			MessageDialog.create(2, 0, R.string.dialog_message_max_monitors, R.string.dialog_button_ok, 0).show(getSupportFragmentManager(), "2");
			return;
		} else {
			// The new monitor is appended, opened for editing, persisted and sent to the bound
			// service, in that order.
			monitors.add(new CellConfig());
			monitorAdapter.notifyDataSetChanged();
			showMonitorFragment(monitors.size()-1);
			saveMonitors();
			pushMonitorsToService();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		drawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = true;
		int id = item.getItemId();
		// Home toggles the drawer directly rather than going through the toggle's own handler.
		if(id == android.R.id.home){
			if(drawerLayout.isDrawerOpen(leftDrawer)){
				drawerLayout.closeDrawer(leftDrawer);
			} else {
				drawerLayout.openDrawer(leftDrawer);
			}
		} else if(id == R.id.menu_about){
			AboutDialog dialog = new AboutDialog();
			dialog.show(getSupportFragmentManager(), "aboutdialog");
			
		} else {
			// After showing the upgrade dialog, the item still falls through to the superclass,
			// whose result becomes the return value.
			if(id == R.id.menu_getpro){
				ProUpgrade.showUpgrade(getSupportFragmentManager());
			}
			consumed =super.onOptionsItemSelected(item);
		}
		return consumed;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		final MenuItem upgrade = menu.findItem(R.id.menu_getpro);
		// The item is hidden only when both checks pass. updateFullVersionUi reruns this through
		// supportInvalidateOptionsMenu.
		if(isFullVersion() && hasProAccess())
			upgrade.setVisible(false);
		return true;
	}

	@Override
	public void setTitle(CharSequence title) {
		// Titles are sent to the support action bar, which is the bar this activity shows.
		getSupportActionBar().setTitle(title);
	}

	@Override
	public void onItemClick(AdapterView arg0, View arg1, int position, long arg3) {
		showMonitorFragment(position);
	}

	public boolean isFullVersion(){
		// Besides returning fullVersion, each call copies it into fullVersionCached.
		fullVersionCached = fullVersion;
		return fullVersion;
	}
	
	public boolean hasProAccess(){
		// isFullVersion runs first and syncs fullVersionCached, which is then returned; as the
		// code stands, the result always equals fullVersion.
		if(!isFullVersion())
			return false;
		if(fullVersion)
			return fullVersionCached;
		else
			return fullVersionCached;
	}

	public CellConfig getMonitor(int position) {
		// There is no bounds check, so an out-of-range position throws IndexOutOfBoundsException
		// from ArrayList.
		return monitors.get(position);
	}

	public void refreshMonitor(int position) {
		// Redraws the drawer list and, if the service is bound, sends it only this one cell.
		// Positions outside 0..size-1 update only the list. Nothing is saved here.
		monitorAdapter.notifyDataSetChanged();
		
		TinycoreService service = (TinycoreService) serviceConnection.getService();
		if(service != null && position < monitors.size() && position > -1)
			service.updateCell(monitors.get(position), position);
	}

	public void saveMonitors(){
		// Writes the whole list to Settings but doesn't touch the service; callers pair it with
		// pushMonitorsToService when the service must follow.
		settings.saveMonitors(monitors);
	}

	public boolean hasSavedStateFlag() {
		return hasSavedState;
	}

	public int[] getSavedArray() {
		return savedArray;
	}

	@Override
	public void onClick(View v) {
		// Every drawer button closes the drawer after doing its action.
		if(v.getId() == R.id.bt_main){
			showMainFragment();
			drawerLayout.closeDrawer(leftDrawer);
		} else if(v.getId() == R.id.bt_notification){
			showNotificationFragment();
			drawerLayout.closeDrawer(leftDrawer);
		} else if(v.getId() == R.id.bt_add_monitor){
			addMonitor();
			drawerLayout.closeDrawer(leftDrawer);
		} else if(v.getId() == R.id.bt_fullversion){
			ProUpgrade.showUpgrade(getSupportFragmentManager());
			drawerLayout.closeDrawer(leftDrawer);
		}
	}

	public int getDisplayMode() {
		return displayMode;
	}

	public long getLastUpdate() {
		return lastUpdate;
	}

	public void removeMonitor(int position){
		// The caller must pass a valid index; ArrayList shifts the later monitors down by one. Any
		// open monitor page, not just the removed one, is replaced by the main fragment.
		monitors.remove(position);
		if(checkedPosition != -1){
			showMainFragment();
		}
		monitorAdapter.notifyDataSetChanged();
		saveMonitors();
		pushMonitorsToService();
	}

	@Override
	public boolean onItemLongClick(AdapterView arg0, View arg1, int position, long arg3) {
		// The position waits in removePosition until the dialog answers through
		// handleActivityResult with request 0.
		removePosition = position;
		MessageDialog.create(0, 0, R.string.dialog_remove_monitor_message, R.string.dialog_button_remove, R.string.dialog_button_cancel).show(getSupportFragmentManager(), "removeDialog");
		return true;
	}

	@Override
	public void onServiceBound(Service service) {
		if(service instanceof TinycoreService){
			TinycoreService s = (TinycoreService) service;
			// The service receives the same combined pro check used for the menu and drawer.
			s.setVisible(isFullVersion() && hasProAccess());
		}
	}

	public void setServiceMode(int mode) {
		// Each service setter forwards only while the service is bound; otherwise the call is
		// dropped silently.
		if(serviceConnection.getService() != null)
			((TinycoreService) serviceConnection.getService()).setOrientation(mode);
	}

	public void updateServiceSettings(int height, int align, int textSize, boolean reverse) {
		if(serviceConnection.getService() != null)
			((TinycoreService) serviceConnection.getService()).updateSize2(height, align, textSize, reverse);
	}

	public void pushMonitorsToService() {
		if(serviceConnection.getService() != null)
			((TinycoreService) serviceConnection.getService()).setCells(monitors);
	}

	public void setServiceInterval(int interval) {
		if(serviceConnection.getService() != null)
			((TinycoreService) serviceConnection.getService()).setUpdateInterval(interval);
	}
	
	public void setServiceEnabled(boolean enabled) {
		if(serviceConnection.getService() != null)
			((TinycoreService) serviceConnection.getService()).setForegroundEnabled(enabled);
	}

	public void setServiceLevel(int level) {
		if(serviceConnection.getService() != null)
			((TinycoreService) serviceConnection.getService()).setPriority(level);
		
	}

	public void setServiceFlag(boolean flag) {
		if(serviceConnection.getService() != null)
			((TinycoreService) serviceConnection.getService()).setMonitorEnabled(flag);
		
	}

	@Override
	public void onPurchaseFinished(IabResult result, Purchase purchase) {
		// A failure only logs. A "full_version" purchase with response 0 sets the flag, stores the
		// key so the next onCreate recognizes it, refreshes the UI and shows thanks; any other
		// result clears the flag and the stored key. The fullVersion guards stop repeated
		// callbacks from redoing this work.
		if (result.isFailure()) {
			Log.e("Tinycore", "Error purchasing: " + result);
		} else if (purchase.getSku().equals("full_version") && purchase.getResponse() == 0) {
			if(!fullVersion){
				fullVersion = true;
				settings.putString("Key", StringCipher.decrypt("BQFXBgcCU1VQVwABB1BcXF1UBgVTUFZRBwIFU1QBVFJRUF1dU1ACUlBQBlNWVQYCVldXB1NWAFMFUgICAVZWVA==", 100));
				settings.save();
				updateFullVersionUi(isFullVersion() && hasProAccess());
				ProUpgrade.showThanks(getSupportFragmentManager());
			}
		} else {
			if(fullVersion){
				fullVersion = false;
				updateFullVersionUi(isFullVersion() && hasProAccess());
				settings.putString("Key", "");
				settings.save();
			}
		}
	}

	@Override
	public void onInventoryLoaded(boolean succes, Inventory inventory) {
		Log.d("Tinycore", "Inventory query finished, succes: "  + succes);
		// A failed query changes nothing, so a key stored earlier keeps the full version enabled.
		if(succes) {
			boolean hasPremium = inventory.hasPurchase("full_version");
			if(hasPremium){
				Log.d("Tinycore", "SKU found\n" + inventory.getPurchase("full_version"));
			} else
				Log.d("Tinycore", "SKU not found");
			// Uses the same grant and revoke rules as onPurchaseFinished: owning "full_version"
			// with response 0 grants it, and anything else revokes it.
			if (inventory.hasPurchase("full_version") && inventory.getPurchase("full_version").getResponse() == 0) {
				if(!fullVersion){
					fullVersion = true;
					settings.putString("Key", StringCipher.decrypt("BQFXBgcCU1VQVwABB1BcXF1UBgVTUFZRBwIFU1QBVFJRUF1dU1ACUlBQBlNWVQYCVldXB1NWAFMFUgICAVZWVA==", 100));
					settings.save();
					updateFullVersionUi(isFullVersion() && hasProAccess());
					ProUpgrade.showThanks(getSupportFragmentManager());
				}
			} else {
				if(fullVersion){
					fullVersion = false;
					updateFullVersionUi(isFullVersion() && hasProAccess());
					settings.putString("Key", "");
					settings.save();
				}
			}
		}
	}

	private void updateFullVersionUi(boolean enabled) {
		// Invalidating the menu reruns onPrepareOptionsMenu, so the upgrade item follows the new
		// state.
		TinycoreMain.this.supportInvalidateOptionsMenu();
		
		if(enabled)
			fullVersionButton.setVisibility(View.GONE);
		else 
			fullVersionButton.setVisibility(View.VISIBLE);
		
		// Only the fragment currently in the content frame is told, and only if it is resumed and
		// has a view; other fragments are skipped.
		final Fragment frragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
		
		if(frragment instanceof MainFragment){
			MainFragment mainFragment = (MainFragment) frragment;
			if(mainFragment.isResumed() && mainFragment.getView() != null)
				mainFragment.setProEnabled(enabled);
		} else if(frragment instanceof MonitorFragment){
			MonitorFragment monitorFragment = (MonitorFragment) frragment;
			if(monitorFragment.isResumed() && monitorFragment.getView() != null)
				monitorFragment.setProEnabled(enabled);
		}
	}

	@Override
	public void handleActivityResult(int request, int resultCode) {
		// Request 0 is the remove dialog from onItemLongClick and 3 is the share dialog from
		// onCreate. The -1 check ignores a removal with nothing pending, and the position is reset
		// after use.
		if(request == 0 && resultCode == Activity.RESULT_OK && removePosition != -1){
			removeMonitor(removePosition);
			removePosition = -1;
		} else if(request == 21){
			if(resultCode == Activity.RESULT_OK){
				//Start iab
				if(billingHelper.isSetupComplete()){
					billingHelper.launchPurchaseFlow(this, "full_version");
				} else {
					Toast.makeText(this, R.string.toast_error_iab, Toast.LENGTH_LONG).show();
				}
			}
		} else if(request == 3){
			if(resultCode == Activity.RESULT_OK){
				final String appName = getPackageName();//your application package name
				try
				{
					// Tries the market scheme first; if no activity handles it, falls back to the
					// web store page.
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appName)));
				}
				catch (ActivityNotFoundException e)
				{
					startActivity(new Intent(Intent.ACTION_VIEW,
							Uri.parse("http://play.google.com/store/apps/details?id=" + appName)));
				}
				
			} else if(resultCode == -2){
				//Share
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
	            // resultCode -2 is the share choice, which opens a chooser with the share text as
	            // plain text.
	            shareIntent.setType("text/plain");
	            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.share_content));

	            startActivity(Intent.createChooser(shareIntent, getString(R.string.text_share_with)));
				
			}
		}
	}

	public int getMonitorCount() {
		return monitors.size();
	}

	@Override
	public void onCheckedChanged(CompoundButton checkbox, boolean checked) {
			// Turning off while the service runs unbinds before stopping it. Turning on saves
			// settings and monitors, refreshes any fragments already shown, then binds and starts
			// the service. Turning off when the service isn't running does nothing.
			if(TinycoreService.isServiceRunning(this, TinycoreService.class) && !checked){
				serviceConnection.unbind();
				serviceConnection.stopService();
				updateEnabledText(false);
			} else if(checked){
				settings.save();
				saveMonitors();
				if(mainFragment != null)
					mainFragment.refresh();
				if(notificationFragment != null)
					notificationFragment.refresh();
				
				serviceConnection.bindService();
				serviceConnection.startService();
				updateEnabledText(true);
			} 
	}

}
