/*
 * Shows a dialog that lists paired Bluetooth gateways and then discovered ones, each group under a
 * header row. The user can start discovery, tap a row to connect, or press a row's button to
 * disconnect. Paired gateways come from the BTGateway singleton in onCreate. While the fragment is
 * resumed, a broadcast receiver turns gateway broadcasts into adapter updates and discovery-button
 * state. Connect and disconnect run in AsyncTasks that re-enable the row button and redraw the
 * list when done. Dismissing the dialog cancels any running discovery, and a default Realm
 * instance is held from onCreate to onDestroy.
 */
package ch.landazo.btswitch.controllers.bluetooth;

import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import ch.landazo.btswitch.MyApp;
import ch.landazo.btswitch.R;
import ch.landazo.btswitch.models.settings.Settings;
import ch.landazo.btswitch.services.bt.BTGateway;
import ch.landazo.btswitch.services.bt.BTGateway.ConnectionFail;
import ch.landazo.btswitch.services.bt.BTGateway.Gateway;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Dialog displaying the paired devices and available devices to connect to.
 */
public class BluetoothConnectorFragment extends DialogFragment {
	public static final String TAG = "BluetoothConnector";

	/**
	 * Null until onCreateView; setIsDiscovering dereferences it, which works because the receiver
	 * that calls it is only registered in onResume, after the view exists.
	 */
	private ViewHolder mView;
	/**
	 * Built in onCreate so it already exists when onCreateView attaches it to the list.
	 */
	private GatewayAdapter mAdapter;

	private Realm mRealm;

	private OnFragmentInteractionListener mListener;

	/**
	 * Use this factory method to create a new instance
	 * of this fragment.
	 *
	 * @return A new instance of fragment BluetoothConnectorFragment.
	 */
	public static BluetoothConnectorFragment newInstance () {
		BluetoothConnectorFragment fragment = new BluetoothConnectorFragment ();
		return fragment;
	}

	public BluetoothConnectorFragment () {
		// Required empty public constructor
	}

	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate (savedInstanceState);

		mRealm = Realm.getDefaultInstance ();

		// The adapter keeps and sorts this exact list object in place and later adds and removes
		// entries in it, without copying it.
		List<Gateway> gateways = BTGateway.getInstance ().getPairedGateways ();
		mAdapter = new GatewayAdapter (getActivity (), gateways);
	}

	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		mView = new ViewHolder (inflater.inflate (R.layout.fragment_bluetooth_connector, container, false));

		// Discovery may already be running when the dialog opens, and broadcasts only arrive after
		// onResume, so the button state is read directly here.
		setIsDiscovering (BTGateway.getInstance ().isDiscovering ());
		mView.list.setAdapter (mAdapter);

		return mView.root;
	}

	@Override
	public Dialog onCreateDialog (Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog (savedInstanceState);
		// Set the dialog title
		dialog.setTitle (R.string.bluetooth_connector_title);
		return dialog;
	}

	@Override
	public void onResume () {
		super.onResume ();

		// Registered in onResume and unregistered in onPause, so gateway updates are applied only
		// while the dialog is in the foreground; broadcasts sent while paused are not received.
		IntentFilter filter = new IntentFilter ();
		filter.addAction ("ch.landazo.btswitch.BTGateway.GATEWAY_CONNECTED");
		filter.addAction ("ch.landazo.btswitch.BTGateway.GATEWAY_DISCONNECTED");
		filter.addAction ("ch.landazo.btswitch.BTGateway.DISCOVERY_STARTED");
		filter.addAction ("ch.landazo.btswitch.BTGateway.DISCOVERY_FINISHED");
		filter.addAction ("ch.landazo.btswitch.BTGateway.GATEWAY_FOUND");
		filter.addAction ("ch.landazo.btswitch.BTGateway.GATEWAY_BOND_STATE_CHANGED");
		filter.addAction ("ch.landazo.btswitch.BTGateway.CONNECTIVITY_CHANGE");

		getActivity ().registerReceiver (mBTGatewayReceiver, filter);
	}

	@Override
	public void onPause () {
		super.onPause ();

		// Must stay paired with the registration in onResume, because unregistering a receiver
		// that is not registered throws IllegalArgumentException.
		getActivity ().unregisterReceiver (mBTGatewayReceiver);
	}

	@Override
	public void onDismiss (DialogInterface dialog) {
		// Make sure we cancelDiscovery ()
		if (BTGateway.getInstance ().isDiscovering ())
			BTGateway.getInstance ().cancelDiscovery ();

		super.onDismiss (dialog);
	}

	@Override
	public void onDetach () {
		super.onDetach ();
		mListener = null;
	}

	@Override
	public void onDestroy () {
		super.onDestroy ();

		// Closes the instance opened in onCreate.
		mRealm.close ();
	}

	/**
	 * Disabling the button while discovery runs keeps the user from starting it again; the
	 * DISCOVERY_FINISHED broadcast re-enables it.
	 */
	public void setIsDiscovering (boolean isDiscovering) {
		if (isDiscovering) {
			mView.btnDiscoverDevices.setText (R.string.action_discovering_devices);
			mView.btnDiscoverDevices.setEnabled (false);
		}
		else {
			mView.btnDiscoverDevices.setText (R.string.action_discover_devices);
			mView.btnDiscoverDevices.setEnabled (true);
		}
	}

	/**
	 * The guard keeps a discovery that is already under way from being restarted.
	 */
	public void discoverDevices () {
		if (!BTGateway.getInstance ().isDiscovering ())
			BTGateway.getInstance ().startDiscovery ();
	}

	/**
	 * Each action is tested separately. The bond-state, connected, disconnected and connectivity
	 * actions all pass their gateway extra to updateGateway, which also accepts null.
	 */
	private BroadcastReceiver mBTGatewayReceiver = new BroadcastReceiver () {
		@Override
		public void onReceive (Context context, Intent intent) {
			Log.v (TAG, "Reveiced btgateway broadcast " + intent.getAction ());
			if (intent.getAction ().equals ("ch.landazo.btswitch.BTGateway.DISCOVERY_STARTED"))
				setIsDiscovering (true);
			if (intent.getAction ().equals ("ch.landazo.btswitch.BTGateway.DISCOVERY_FINISHED"))
				setIsDiscovering (false);
			if (intent.getAction ().equals ("ch.landazo.btswitch.BTGateway.GATEWAY_FOUND")) {
				Gateway gateway = intent.getParcelableExtra ("ch.landazo.btswitch.BTGateway.EXTRA_GATEWAY");
				mAdapter.addDiscoveredGateway (gateway);
			}
			if (intent.getAction ().equals ("ch.landazo.btswitch.BTGateway.GATEWAY_BOND_STATE_CHANGED")) {
				Gateway gateway = intent.getParcelableExtra ("ch.landazo.btswitch.BTGateway.EXTRA_GATEWAY");
				mAdapter.updateGateway (gateway);
			}
			if (intent.getAction ().equals ("ch.landazo.btswitch.BTGateway.GATEWAY_CONNECTED")) {
				Gateway gateway = intent.getParcelableExtra ("ch.landazo.btswitch.BTGateway.EXTRA_GATEWAY");
				mAdapter.updateGateway (gateway);
			}
			if (intent.getAction ().equals ("ch.landazo.btswitch.BTGateway.GATEWAY_DISCONNECTED")) {
				Gateway gateway = intent.getParcelableExtra ("ch.landazo.btswitch.BTGateway.EXTRA_GATEWAY");
				mAdapter.updateGateway (gateway);
			}
			if (intent.getAction ().equals ("ch.landazo.btswitch.BTGateway.CONNECTIVITY_CHANGE")) {
				Gateway gateway = intent.getParcelableExtra ("ch.landazo.btswitch.BTGateway.EXTRA_GATEWAY");
				mAdapter.updateGateway (gateway);
			}
		}
	};

	/**
	 * Runs connect off the UI thread and turns a ConnectionFail into a return value, so
	 * onPostExecute on the UI thread can react. The row holder and its gateway are saved in fields
	 * for use in onPostExecute.
	 */
	protected class ConnectionTask extends AsyncTask<GatewayAdapter.ListItemViewHolder, Void, BTGateway.BTGatewayException> {
		Gateway gateway;
		GatewayAdapter.ListItemViewHolder viewHolder;

		@Override
		protected BTGateway.BTGatewayException doInBackground (GatewayAdapter.ListItemViewHolder... params) {
			BTGateway.BTGatewayException exception = null;

			viewHolder = params[0];
			gateway = viewHolder.gateway;

			try {
				BTGateway.getInstance ().connect (gateway);
			}
			catch (ConnectionFail fail) {
				exception = fail;
			}

			return exception;
		}

		@Override
		protected void onPostExecute (BTGateway.BTGatewayException e) {
			// e is null when connect returned normally, and instanceof is false for null, so the
			// toast appears only on failure.
			if (e instanceof ConnectionFail)
				Toast.makeText (MyApp.getContext (), R.string.bluetooth_connector_fail, Toast.LENGTH_SHORT).show ();
			// Any NullPointerException in this block is swallowed, and the remaining steps,
			// including the Realm write, are skipped.
			try {
				viewHolder.button.setEnabled (true);
				mAdapter.notifyDataSetChanged ();

				// Remember the name of the last switch
				Realm realm = Realm.getDefaultInstance ();
				realm.beginTransaction ();
				Settings.getInstance (realm).setLastSwitchName (gateway.getDevice ().getName ());
				realm.commitTransaction ();
				realm.close ();
			}
			catch (NullPointerException npe) {
				// Do nothing
			}

			super.onPostExecute (e);
		}
	}

	/**
	 * Calls the singleton's disconnect, which takes no gateway argument, and always hands null to
	 * onPostExecute.
	 */
	protected class DisconnectionTask extends AsyncTask<GatewayAdapter.ListItemViewHolder, Void, BTGateway.BTGatewayException> {
		Gateway gateway;
		GatewayAdapter.ListItemViewHolder viewHolder;

		@Override
		protected BTGateway.BTGatewayException doInBackground (GatewayAdapter.ListItemViewHolder... params) {
			BTGateway.BTGatewayException exception = null;

			viewHolder = params[0];
			gateway = viewHolder.gateway;

			BTGateway.getInstance ().disconnect ();

			return exception;
		}

		@Override
		protected void onPostExecute (BTGateway.BTGatewayException e) {
			// Re-enables the button disabled by the click handler and redraws so the row reflects
			// the gateway's new state.
			viewHolder.button.setEnabled (true);
			mAdapter.notifyDataSetChanged ();
			super.onPostExecute (e);
		}
	}

	/**
	 * Adapter holding the data to be shown in the list.
	 * Keeps the paired and the discovered gateways.
	 */
	private class GatewayAdapter extends BaseAdapter {
		private Context mContext;
		private List<Gateway> mPairedGateways;
		private List<Gateway> mDiscoveredGateways;
		/**
		 * Guards the list edits made in addDiscoveredGateway and updateGateway.
		 */
		private Object mListLock = new Object ();

		public GatewayAdapter (Context context, List<Gateway> pairedGateways) {
			mContext = context;

			setPairedGateways (pairedGateways);
			mDiscoveredGateways = new ArrayList<> ();
		}

		/**
		 * A connected gateway sorts ahead of the other one; otherwise names are compared with
		 * String.compareTo, which is case-sensitive, so "Zeta" comes before "alpha".
		 */
		private void sortPairedGateways () {
			Collections.sort (mPairedGateways, new Comparator<Gateway> () {
				@Override
				public int compare (Gateway lhs, Gateway rhs) {
					if (lhs.isConnected ())
						return -1;
					if (rhs.isConnected ())
						return 1;
					return lhs.getDevice ().getName ().compareTo (rhs.getDevice ().getName ());
				}
			});
		}

		private void sortDiscoveredGateways () {
			Collections.sort (mDiscoveredGateways, new Comparator<Gateway> () {
				@Override
				public int compare (Gateway lhs, Gateway rhs) {
					return lhs.getDevice ().getName ().compareTo (rhs.getDevice ().getName ());
				}
			});
		}

		/**
		 * Replaces the list reference, sorts it in place, then asks the list to redraw.
		 */
		public void setPairedGateways (List<Gateway> pairedGateways) {
			mPairedGateways = pairedGateways;
			sortPairedGateways ();

			notifyDataSetChanged ();
		}

		/**
		 * Duplicates are rejected with contains, so Gateway.equals decides what counts as the same
		 * gateway. Re-sorting after each add keeps the discovered section alphabetical.
		 */
		public void addDiscoveredGateway (Gateway gateway) {
			synchronized (mListLock) {
				if (mPairedGateways.contains (gateway) || mDiscoveredGateways.contains (gateway))
					return;
				mDiscoveredGateways.add (gateway);
				sortDiscoveredGateways ();
			}
			notifyDataSetChanged ();
		}

		/**
		 * Only a gateway that is both connected and bonded moves into the paired section. Removing
		 * and then adding replaces any equal entry with the fresh object. For null or other states
		 * the paired list is only re-sorted, so changed connection flags still reorder it.
		 */
		public void updateGateway (Gateway gateway) {
			synchronized (mListLock) {
				if (gateway != null && gateway.isConnected () && gateway.getBondState () == BluetoothDevice.BOND_BONDED) {
					mDiscoveredGateways.remove (gateway);
					mPairedGateways.remove (gateway);
					mPairedGateways.add (gateway); // all paired are bonded
				}

				sortPairedGateways ();
			}
			notifyDataSetChanged ();
		}

		@Override
		public int getCount () {
			// Layout: a header, the paired rows, a second header, then the discovered rows. With 2
			// paired and 3 discovered gateways there are 7 positions: 0 header, 1–2 paired, 3
			// header, 4–6 discovered.
			return 1 + mPairedGateways.size () + 1 + mDiscoveredGateways.size ();
		}

		/**
		 * With 2 paired gateways the headers are at 0 and 3.
		 */
		public boolean isCategory (int position) {
			return position == 0 || position == mPairedGateways.size () + 1;
		}

		public boolean isPairedGateway (int position) {
			return position != 0 && position <= mPairedGateways.size ();
		}

		public boolean isDiscoveredGateway (int position) {
			// With 2 paired gateways this is true from position 4 onward.
			return position > mPairedGateways.size () + 1;
		}

		@Override
		public Object getItem (int position) {
			// The discovered index is position minus paired count minus 2. With 2 paired gateways,
			// position 4 maps to index 0 and position 6 to index 2.
			return isCategory (position) ? null
				: position <= mPairedGateways.size () ?
				mPairedGateways.get (position - 1) :
				mDiscoveredGateways.get (position - mPairedGateways.size () - 2);
		}

		@Override
		public long getItemId (int position) {
			return 0;
		}

		@Override
		public View getView (int position, View convertView, ViewGroup parent) {
			// convertView is ignored and a fresh view is inflated on every call. Each row
			// therefore gets a new ListItemViewHolder whose listeners are bound to that row's
			// gateway.
			View view;

			if (isCategory (position)) {
				view = LayoutInflater.from (mContext).inflate (R.layout.list_item_category, parent, false);
				TextView title = (TextView) view;
				if (position == 0)
					title.setText (R.string.bluetooth_connector_paired_devices);
				else
					title.setText (R.string.bluetooth_connector_discovered_devices);
			}
			else {
				view = LayoutInflater.from (mContext).inflate (R.layout.bluetooth_connector_list_item, parent, false);

				ListItemViewHolder viewHolder = new ListItemViewHolder (view);
				Gateway gateway = (Gateway) getItem (position);
				viewHolder.setGateway (gateway);
			}

			return view;
		}

		/**
		 * A row tap connects when the gateway is not connected, and the button disconnects when it
		 * is. The button stays disabled until the task's onPostExecute. The holder itself is
		 * passed to the task so the task can re-enable the button.
		 */
		private class ListItemViewHolder {
			View root;
			Gateway gateway;
			ImageView image;
			TextView name;
			TextView details;
			Button button;

			public ListItemViewHolder (View view) {
				root = view;
				image = (ImageView) view.findViewById (R.id.image);
				name = (TextView) view.findViewById (R.id.name);
				details = (TextView) view.findViewById (R.id.details);
				button = (Button) view.findViewById (R.id.button);

				root.setOnClickListener (new View.OnClickListener () {
					@Override
					public void onClick (View v) {
						// gateway is assigned by setGateway in getView before the view is
						// returned, so it is set before any click can arrive.
						if (!gateway.isConnected ()) {
							button.setEnabled (false);
							details.setText (R.string.bluetooth_connector_status_connecting);
							new ConnectionTask ().execute (ListItemViewHolder.this);
						}
					}
				});

				button.setOnClickListener (new View.OnClickListener () {
					@Override
					public void onClick (View v) {
						if (gateway.isConnected ()) {
							button.setEnabled (false);
							details.setText (R.string.bluetooth_connector_status_disconnecting);
							new DisconnectionTask ().execute (ListItemViewHolder.this);
						}
					}
				});
			}

			public void setGateway (Gateway gateway) {
				this.gateway = gateway;

				name.setText (gateway.getDevice ().getName ());

				// Only the Connected case shows the disconnect button. Its status text has its
				// ":rssi" placeholder replaced by the connectivity value, so -60 becomes "-60", or
				// by the not-available string when the value is 0.
				switch (gateway.getGatewayState ()) {
					case Disconnected:
						name.setTextColor (getResources ().getColor (R.color.TextPrimaryColor));
						details.setText (R.string.bluetooth_connector_status_disconnected);

						button.setVisibility (View.GONE);
						break;
					case Bonding:
						name.setTextColor (getResources ().getColor (R.color.TextPrimaryColor));
						details.setText (R.string.bluetooth_connector_status_bonding);

						button.setVisibility (View.GONE);
						break;
					case Connected:
						name.setTextColor (getResources ().getColor (android.R.color.holo_blue_dark));

						String detailsString = getResources ()
							.getString (R.string.bluetooth_connector_status_connected);
						if (gateway.getConnectivity () == 0)
							detailsString = detailsString
								.replace (":rssi", getResources ().getString (R.string
									.bluetooth_connector_rssi_na));
						else
							detailsString = detailsString
								.replace (":rssi", String.valueOf (gateway.getConnectivity ()));
						details.setText (detailsString);

						button.setVisibility (View.VISIBLE);
						break;
				}
			}
		}
	}

	/**
	 * Holds the dialog's list, found by android.R.id.list, and the discovery button. Clicking the
	 * button starts discovery; its text and enabled state are then set by setIsDiscovering from
	 * broadcasts.
	 */
	private class ViewHolder {
		public View root;
		public AbsListView list;
		public Button btnDiscoverDevices;

		public ViewHolder (View view) {
			root = view;

			list = (AbsListView) view.findViewById (android.R.id.list);

			btnDiscoverDevices = (Button) view.findViewById (R.id.btnDiscoverDevices);
			btnDiscoverDevices.setOnClickListener (new View.OnClickListener () {
				@Override
				public void onClick (View v) {
					discoverDevices ();
				}
			});
		}
	}

	/**
	 * Listener for interactions in this fragment.
	 */
	public interface OnFragmentInteractionListener {
		void onFragmentInteraction (Uri uri);
	}
}
