/*
 * Shows the settings screen from its layout. When the settings fragment calls requireTimerSync, it
 * asks AutoSyncTask for a timer sync with this activity as context.
 */
package ch.landazo.btswitch.controllers.settings;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

import ch.landazo.btswitch.R;
import ch.landazo.btswitch.controllers.timers.AutoSyncTask;

/**
 * Settings screen (drawer entry "Settings"): hosts the SettingsFragment declared in its layout.
 */
public class SettingsActivity extends ActionBarActivity implements SettingsFragment.OnSettingsChangedListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
    }

    @Override
    public void requireTimerSync() {
        AutoSyncTask.request(this);
    }
}
