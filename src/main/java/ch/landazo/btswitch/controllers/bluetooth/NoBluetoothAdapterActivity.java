/*
 * Activity that shows the activity_no_bluetooth_adapter layout with its support action bar hidden,
 * and does nothing else.
 */
package ch.landazo.btswitch.controllers.bluetooth;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

import ch.landazo.btswitch.R;

public class NoBluetoothAdapterActivity extends ActionBarActivity {

	@Override
	protected void onCreate (Bundle savedInstanceState) {
		super.onCreate (savedInstanceState);
		setContentView (R.layout.activity_no_bluetooth_adapter);
		getSupportActionBar ().hide ();
	}

}
