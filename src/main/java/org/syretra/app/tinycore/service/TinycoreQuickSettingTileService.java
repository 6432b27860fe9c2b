package org.syretra.app.tinycore.service;

import android.content.ComponentName;
import android.graphics.drawable.Icon;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

import org.syretra.app.tinycore.R;

/**
 * Quick Settings tile that shows whether TinycoreService is running and toggles it on click.
 */
public class TinycoreQuickSettingTileService extends TileService {

    private Icon activeIcon;
    private Icon inactiveIcon;

    /**
     * Creates the icons used for the active and inactive tile state.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        activeIcon = Icon.createWithResource(this, R.drawable.ic_action_toggle_tinycore);
        inactiveIcon = Icon.createWithResource(this, R.drawable.ic_action_toggle_tinycore_bug_37151834);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Called when the tile starts listening, sets the correct icon and text based on the running
     * state of the service and updates the tile.
     */
    @Override
    public void onStartListening() {
        super.onStartListening();
        setTileState(TinycoreService.isRunning());
    }

    /**
     * Starts the tile listening
     */
    @Override
    public void onTileAdded() {
        super.onTileAdded();

        // Asks the system to start sending onStartListening, so the tile reflects the service
        // state as soon as it is added.
        TileService.requestListeningState(this, new ComponentName(this, TinycoreQuickSettingTileService.class));
    }

    /**
     * Handles click events: enables or disables the service, updates tile.
     */
    @Override
    public void onClick() {
        super.onClick();

        // The state is read before toggling. The tile is then set from that value, because
        // starting or stopping a service happens asynchronously.
        boolean enabled = TinycoreService.isRunning();
        if(enabled) {
            TinycoreService.disable(this);
        } else {
            TinycoreService.enable(this);
        }
        setTileState(!enabled);
    }

    /**
     * Set the tile state
     * @param enabled Tile state
     */
    private void setTileState(boolean enabled) {
        // Both states use the same label, so only the state and the icon tell them apart.
        Tile tile = getQsTile();
        if(enabled) {
            tile.setLabel(getString(R.string.app_name));
            tile.setState(Tile.STATE_ACTIVE);
            tile.setIcon(activeIcon);
        } else {
            tile.setLabel(getString(R.string.app_name));
            tile.setState(Tile.STATE_INACTIVE);
            tile.setIcon(inactiveIcon);
        }
        tile.updateTile();
    }
}
