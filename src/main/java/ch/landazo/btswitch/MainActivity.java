/*
 * Runs the app's main screen: a three-page swipeable pager (groups, modules, scenarios), a side
 * drawer that opens the other screens, and a custom action bar whose add button and Bluetooth icon
 * follow the current page and the gateway state. While resumed it listens for BTGateway
 * broadcasts. On start it asks the user to turn Bluetooth on, and once per process it tries to
 * reconnect to the last switch name stored in Settings. One Realm instance, opened in onCreate and
 * closed in onDestroy, serves the dialog callbacks that create or rename groups and scenarios.
 * Callbacks for the modules page reach its fragment through references cached by the pager
 * adapter.
 */
package ch.landazo.btswitch;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import ch.landazo.btswitch.controllers.FragmentLifecycle;
import ch.landazo.btswitch.controllers.about.AboutActivity;
import ch.landazo.btswitch.controllers.backup.BackupRestoreActivity;
import ch.landazo.btswitch.controllers.bluetooth.BluetoothConnectorFragment;
import ch.landazo.btswitch.controllers.bluetooth.NoBluetoothAdapterActivity;
import ch.landazo.btswitch.controllers.developer.DeveloperActivity;
import ch.landazo.btswitch.controllers.groups.GroupListFragment;
import ch.landazo.btswitch.controllers.groups.GroupNameEditFragment;
import ch.landazo.btswitch.controllers.modules.ModuleDetailsActivity;
import ch.landazo.btswitch.controllers.modules.ModuleLabelPickerDialogFragment;
import ch.landazo.btswitch.controllers.modules.ModuleListFragment;
import ch.landazo.btswitch.controllers.scenarios.ScenarioDetailsActivity;
import ch.landazo.btswitch.controllers.scenarios.ScenarioListFragment;
import ch.landazo.btswitch.controllers.scenarios.ScenarioNameEditDialogFragment;
import ch.landazo.btswitch.controllers.scenarios.ScenarioSelectModulesDialogFragment;
import ch.landazo.btswitch.controllers.settings.SettingsActivity;
import ch.landazo.btswitch.controllers.support.SupportActivity;
import ch.landazo.btswitch.controllers.timers.AutoSyncTask;
import ch.landazo.btswitch.controllers.timers.TimerListActivity;
import ch.landazo.btswitch.controllers.walkthrough.WalkthroughActivity;
import ch.landazo.btswitch.models.groups.Group;
import ch.landazo.btswitch.models.module.Module;
import ch.landazo.btswitch.models.scenarios.Scenario;
import ch.landazo.btswitch.models.settings.Settings;
import ch.landazo.btswitch.services.bt.BTGateway;

import com.viewpagerindicator.IconPageIndicator;
import com.viewpagerindicator.IconPagerAdapter;

import io.realm.Realm;

/**
 * Receives callbacks from the list fragments and the edit or picker dialogs, and turns them into
 * Realm writes, page switches or calls on the modules fragment.
 */
public class MainActivity extends ActionBarActivity
implements
	ModuleListFragment.OnModulesListListener,
	GroupListFragment.OnGroupListListener,
	GroupNameEditFragment.OnSetGroupNameListener,
	ScenarioNameEditDialogFragment.OnSetScenarioNameListener,
	ScenarioSelectModulesDialogFragment.OnSelectModuleListener,
	ModuleLabelPickerDialogFragment.OnModuleLabelPickerListener
	{

	protected static final String TAG = "MainActivity";

	/**
	 * Request codes for started activities; onActivityResult here acts only on
	 * RESULT_REQUEST_BLUETOOTH.
	 */
	public static final int RESULT_AUTOSYNCTIMERS = 30305;
	public static final int RESULT_REQUEST_BLUETOOTH = 30306;
	
	/**
	 * Bundle key under which the pager index is saved and restored.
	 */
	private static final String STATE_CURRENT_PAGE = "currentPage";

	/**
	 * Equals PAGE_MODULES, so the screen opens on the modules list.
	 */
	private static final int STARTUP_PAGE = 1;
	
	/**
	 * Page indexes used by the pager adapter, the action bar update and the drawer, whose
	 * positions 0 to 2 map straight onto them.
	 */
	private static final int PAGE_GROUPS = 0;
	private static final int PAGE_MODULES = 1;
	private static final int PAGE_SCENARIOS = 2;
	
	
	/**
	 * Drawer rows in display order. The click listener and the icon switch in DrawerAdapter both
	 * key on these positions, so reordering this array means updating both switches. The developer
	 * entry must stay last because DrawerAdapter hides it by shortening the count.
	 */
	protected static Integer[] mDrawerItems = {
		R.string.drawer_groups,
		R.string.drawer_modules,
		R.string.drawer_scenarios,
		R.string.drawer_timers,
		R.string.drawer_settings,
		R.string.drawer_backup,
		R.string.drawer_walkthrough,
		R.string.drawer_support,
		R.string.drawer_about,
		R.string.drawer_developer
	};
	
	// Make sure we only try this once, access this statically
	private static boolean autoConnectAttempted = false;

	private ViewPager mViewPager;
	private PagerAdapter mSectionsPagerAdapter;
	private ActionBarDrawerToggle mDrawerToggle;

	IconPageIndicator mPageIndicator;

	private Realm mRealm;
	
	
	/**
	 * Registered in onResume and unregistered in onPause, so it acts only while this screen is in
	 * front.
	 */
	private BroadcastReceiver mBTGatewayReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Connect and disconnect both redraw the action bar so the Bluetooth icon matches the
			// gateway. These action strings must match the ones added to the filter in onResume.
			if (action.equals("ch.landazo.btswitch.BTGateway.GATEWAY_CONNECTED")
			|| action.equals("ch.landazo.btswitch.BTGateway.GATEWAY_DISCONNECTED")) {
				mActionBarView.update();
			}
			
			if (action.equals("ch.landazo.btswitch.BTGateway.BATTERY_MISSING"))
				Toast.makeText(MainActivity.this, R.string.bluetooth_battery_missing, Toast.LENGTH_SHORT).show();

		}
	};
	
	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;

	/**
	 * Drawer list backed by string resource ids; it also wraps opening and closing the drawer for
	 * toggleDrawer.
	 */
	protected class DrawerAdapter extends ArrayAdapter<Integer> {

		public DrawerAdapter(Context context, Integer[] objects) {
			super(context, R.layout.drawer_list_item, R.id.drawer_title, objects);
		}
		
		@Override
		public int getCount() {
			// Reports one row fewer when MasterOfDisaster.isEnabled() is false, which drops the
			// last array entry. For example, 10 entries show as 9, hiding the developer row.
			int count = super.getCount();
			if (!MasterOfDisaster.isEnabled()) count--;
			return count;
		}
		
		public boolean isOpen() {
			return mDrawerLayout.isDrawerOpen(mDrawerList);
		}
		
		public void open() {
			mDrawerLayout.openDrawer(mDrawerList);
		}
		
		public void close() {
			mDrawerLayout.closeDrawer(mDrawerList);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The base adapter fills drawer_title from the Integer's toString, i.e. the raw id;
			// that text is replaced further down.
			View view = super.getView(position, convertView, parent);
			
			TextView icon = (TextView) view.findViewById(R.id.drawer_icon);
			// Picks an icon per position, parallel to the order of mDrawerItems.
			switch (position) {
			case 0:
				icon.setText(R.string.ic_group);
				break;
			case 1:
				icon.setText(R.string.ic_house);
				break;
			case 2:
				icon.setText(R.string.ic_magic);
				break;
			case 3:
				icon.setText(R.string.ic_clock);
				break;
			case 4:
				icon.setText(R.string.ic_settings);
				break;
			case 5:
				icon.setText(R.string.ic_backup);
				break;
			case 6:
				icon.setText(R.string.ic_steps);
				break;
			case 7:
				icon.setText("");
				break;
			case 8:
				icon.setText("");
				break;
			case 9:
				icon.setText("{gly-heart}");
				break;
			default:
				break;
			}
			
			TextView text = (TextView) view.findViewById(R.id.drawer_title);
			// getItem returns the Integer resource id, so setText(int) resolves the string
			// resource instead of printing the number.
			text.setText(getItem(position));
			
			return view;
		}
	}
	
	private class DrawerItemClickListener implements ListView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView parent, View view, int position, long id) {
			
			// Positions 0 to 2 equal the page indexes, so the pager jumps there directly; the
			// other positions start separate activities.
			switch (position) {
				case 0:
				case 1:
				case 2:
					mViewPager.setCurrentItem(position);
					break;
				case 3:
					selectedTimerDrawer();
					break;
				case 4:
					selectedSettingsDrawer();
					break;
				case 5:
					selectedBackupRestoreDrawer();
					break;
				case 6:
					selectedWalkthroughDrawer();
					break;
				case 7:
					selectedSupportDrawer();
					break;
				case 8:
					selectedAboutDrawer();
					break;
				case 9:
					if (MasterOfDisaster.isEnabled()) {
						selectedDeveloperDrawer();
					}
					break;
			}
			
			// Marks the clicked row and closes the drawer for every position, including the ones
			// that leave for another activity.
			mDrawerList.setItemChecked(position, true);
			mDrawerLayout.closeDrawer(mDrawerList);

		}
	}
	
	/**
	 * Holds the custom action bar's buttons, looked up once, and wires each click to the matching
	 * activity method.
	 */
	private class CustomActionBarViewHolder {
		View view;
		ImageView btnTitle;
		Button btnSeeConnectivity;
		Button btnAddNewGroup;
		Button btnAddNewModule;
		Button btnAddNewScenario;
		/**
		 * Set by onCreate after construction, not by the constructor.
		 */
		Toolbar toolbar;
		
		public CustomActionBarViewHolder(View view) {
			this.view = view;

			btnTitle = (ImageView) view.findViewById(R.id.title);
			btnSeeConnectivity = (Button) view.findViewById(R.id.action_see_connectivity);
			btnAddNewGroup = (Button) view.findViewById(R.id.action_add_group);
			btnAddNewModule = (Button) view.findViewById(R.id.action_add_module);
			btnAddNewScenario = (Button) view.findViewById(R.id.action_add_scenario);

			btnTitle.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					gotoHome();
				}
			});
			btnSeeConnectivity.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					seeConnectivityOptions();
				}
			});
			btnAddNewGroup.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					addNewGroup();
				}
			});
			btnAddNewModule.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					addNewModule();
				}
			});
			btnAddNewScenario.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					addNewScenario();
				}
			});
		}
		
		/**
		 * Called on every page scroll and selection, on gateway broadcasts and in onResume. It
		 * shows only the add button for the current page. Bluetooth off is tested first, so the
		 * connected icon never appears while the adapter is disabled.
		 */
		public void update() {
			
			switch (mViewPager.getCurrentItem()) {
			case PAGE_GROUPS:
				btnAddNewGroup.setVisibility(View.VISIBLE);
				btnAddNewModule.setVisibility(View.GONE);
				btnAddNewScenario.setVisibility(View.GONE);
				break;
			case PAGE_MODULES:
				btnAddNewGroup.setVisibility(View.GONE);
				btnAddNewModule.setVisibility(View.VISIBLE);
				btnAddNewScenario.setVisibility(View.GONE);
				break;
			case PAGE_SCENARIOS:
				btnAddNewGroup.setVisibility(View.GONE);
				btnAddNewModule.setVisibility(View.GONE);
				btnAddNewScenario.setVisibility(View.VISIBLE);
				break;
			}
			
			if (!BTGateway.getInstance().isBluetoothEnabled())
				btnSeeConnectivity.setText(R.string.ic_bluetooth_signal_alert);
			else if (BTGateway.getInstance().isConnected())
				btnSeeConnectivity.setText(R.string.ic_bluetooth_signal_excellent);
			else
				btnSeeConnectivity.setText(R.string.ic_bluetooth_signal_none);
		}
	}
	
	private CustomActionBarViewHolder mActionBarView;
	
	private DrawerAdapter mDrawerAdapter;
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// Closed in onDestroy; every group and scenario write in this activity goes through this
		// instance.
		mRealm = Realm.getDefaultInstance();

		mSectionsPagerAdapter = new PagerAdapter(getSupportFragmentManager());

		mViewPager = (ViewPager) findViewById(R.id.pager);
		mPageIndicator = (IconPageIndicator) findViewById(R.id.pagerIndicator);

		mViewPager.setAdapter(mSectionsPagerAdapter);
		mPageIndicator.setViewPager(mViewPager);
		
		// The page-change listener is registered on the indicator, not directly on the pager.
		mPageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			// The first onPageSelected then pauses the modules fragment.
			int currentPosition = STARTUP_PAGE; 

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// Refreshes on each scroll callback so the add buttons switch while the user
				// swipes.
				mActionBarView.update();
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageSelected(int newPosition) {
				
				// fragmentList slots are filled by instantiateItem and stay null until a page is
				// created, hence the null checks. Example: moving from modules (1) to scenarios
				// (2) resumes fragment 2, pauses fragment 1, then stores 2 as currentPosition.
				FragmentLifecycle fragmentToShow = (FragmentLifecycle) mSectionsPagerAdapter.fragmentList[newPosition];

				if (fragmentToShow != null)
					fragmentToShow.onResumeFragment();

				FragmentLifecycle fragmentToHide = (FragmentLifecycle) mSectionsPagerAdapter.fragmentList[currentPosition];

				if (fragmentToHide != null)
					fragmentToHide.onPauseFragment();

				currentPosition = newPosition;

				mActionBarView.update();
			}
			
		});

		// enable ActionBar app icon to behave as action to toggle nav drawer
		
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerList = (ListView) findViewById(R.id.left_drawer);
		mDrawerAdapter = new DrawerAdapter(this, mDrawerItems);
		mDrawerList.setAdapter(mDrawerAdapter);
		mDrawerList.setOnItemClickListener(new DrawerItemClickListener());
		
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		
		// ActionBarDrawerToggle ties together the the proper interactions
        // between the sliding drawer and the action bar app icon
        mDrawerToggle = new ActionBarDrawerToggle(
                this,                  /* host Activity */
                mDrawerLayout,         /* DrawerLayout object */
                toolbar,				/* Toolbar */
                R.string.drawer_open,  /* "open drawer" description for accessibility */
                R.string.drawer_close  /* "close drawer" description for accessibility */
                ) {
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
            }

            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
            }
        };

        // The toggle listens to drawer slides so the toolbar's drawer indicator follows the
        // drawer.
        mDrawerLayout.setDrawerListener(mDrawerToggle);

		final ActionBar actionBar = getSupportActionBar();
		actionBar.setCustomView(R.layout.menu_main);
		// setDisplayOptions with this single flag replaces all display options, so only the custom
		// view shows in the bar.
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

		// The holder must exist before setCurrentItem below, because a page selection calls
		// mActionBarView.update().
		mActionBarView = new CustomActionBarViewHolder(actionBar.getCustomView());
		mActionBarView.toolbar = toolbar;
		
		mViewPager.setCurrentItem(STARTUP_PAGE);
		
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
	    super.onSaveInstanceState(savedInstanceState);
	    // Saves the page index; onRestoreInstanceState reads it back and falls back to the groups
	    // page (0) if the key is absent.
	    savedInstanceState.putInt(STATE_CURRENT_PAGE, mViewPager.getCurrentItem());
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState != null) {
			int currentPage = savedInstanceState.getInt(STATE_CURRENT_PAGE, PAGE_GROUPS);
			mViewPager.setCurrentItem(currentPage);
		}
	}
	
	
	/**
     * When using the ActionBarDrawerToggle, you must call it during
     * onPostCreate() and onConfigurationChanged()...
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }
	
	@Override
	public void onStart() {
		super.onStart();
		
		// Prompt user to enable bluetooth
		BTGateway btGateway = BTGateway.getInstance();
		// No adapter at all: shows the explanation screen and closes this one. Adapter present but
		// off: asks the system to enable it, and the answer arrives in onActivityResult.
		if (!btGateway.hasBluetoothAdapter()) {
			startActivity(new Intent(this, NoBluetoothAdapterActivity.class));
			finish();
		}
		else if (!btGateway.isBluetoothEnabled()) {
			Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableBtIntent, RESULT_REQUEST_BLUETOOTH);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		IntentFilter iFil = new IntentFilter();
		iFil.addAction("ch.landazo.btswitch.BTGateway.GATEWAY_CONNECTED");
		iFil.addAction("ch.landazo.btswitch.BTGateway.GATEWAY_DISCONNECTED");
		iFil.addAction("ch.landazo.btswitch.BTGateway.BATTERY_MISSING");

		registerReceiver(mBTGatewayReceiver, iFil);
		
		// The receiver was unregistered while paused, so the bar is refreshed here in case the
		// gateway changed meanwhile.
		mActionBarView.update();
		
		// One-shot notice flag read from the app's shared preferences. The dialog's OK button
		// opens the timer list.
		SharedPreferences sharedPref = MyApp.getSharedPreferences();
		if (sharedPref.getBoolean("invalidTimersAfterUpdate", false)) {
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder
				.setTitle(R.string.update_notification_title)
				.setMessage(R.string.timers_has_16_after_update)
				.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						Intent intent = new Intent (getBaseContext(), TimerListActivity.class);
						startActivity(intent);
						
					}
				})
				.create()
				.show();
			
			// The flag is cleared right after the dialog is shown, before the user answers, so the
			// notice appears at most once. commit() writes synchronously.
			sharedPref.edit().putBoolean("invalidTimersAfterUpdate", false).commit();
			
		}
	}
	
	@Override
	protected void onPostResume() {
		super.onPostResume();

		// autoConnectAttempted is static, so recreating the activity does not trigger a second
		// reconnect; only the first resume with Bluetooth on does.
		if (BTGateway.getInstance().isBluetoothEnabled() && !autoConnectAttempted) {
			autoConnectAttempted = true;
			attemptAutoConnect();
		}

		// The gateway is resumed on every post-resume. If it reports a lost connection, a
		// reconnect is tried regardless of the flag above.
		try {
			BTGateway.getInstance().resume(MainActivity.this);
		} catch (BTGateway.LostConnectionException e) {
			Log.v(TAG, "lost connection attemptiing autoconnect");
			attemptAutoConnect();
		}
	}

	/**
	 * Does nothing when already connected or when no last switch name is stored (null or empty);
	 * otherwise starts AutoConnectAttemptTask with that name.
	 */
	public void attemptAutoConnect() {
		BTGateway btGateway = BTGateway.getInstance();
		
		if (!btGateway.isConnected()) {
			String lastDeviceName = Settings.getInstance(mRealm).getLastSwitchName();
			
			if (lastDeviceName != null && lastDeviceName.length() > 0)
			new AutoConnectAttemptTask(MainActivity.this, lastDeviceName).execute();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with registerReceiver in onResume.
		unregisterReceiver(mBTGatewayReceiver);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mRealm.close();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    // Pass any configuration change to the drawer toggls
	    mDrawerToggle.onConfigurationChanged(newConfig);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// The drawer toggle gets the item first and consumes the toolbar's drawer button;
		// everything else goes to the base class.
		boolean drawerToggleStatus = mDrawerToggle.onOptionsItemSelected(item);
		boolean returnVal = false;
		
		if (drawerToggleStatus) {
			returnVal = true;
		} else {
			Log.v(TAG, "onoptionsitemselected!");
			returnVal = super.onOptionsItemSelected(item);
		}
		
		return returnVal;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful enable request leads to a connect attempt, which then counts as the
		// one onPostResume would make. Other results are passed to super unchanged.
		if (requestCode == RESULT_REQUEST_BLUETOOTH && resultCode == RESULT_OK) {
			autoConnectAttempted = true;
			attemptAutoConnect();
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * With Bluetooth off this only fires the system enable request, without a result code, unlike
	 * onStart. Otherwise it shows the connector dialog, first removing any earlier one under the
	 * same tag so only one is shown, and adds the transaction to the back stack.
	 */
	public void seeConnectivityOptions() {
		BTGateway btGateway = BTGateway.getInstance();
		
		if (!btGateway.isBluetoothEnabled()) {
			Intent btEnableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivity(btEnableIntent);
		} else {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			Fragment prev = getSupportFragmentManager().findFragmentByTag("BluetoothConnector");
			if (prev != null)
				ft.remove(prev);
			
			ft.addToBackStack(null);
			BluetoothConnectorFragment.newInstance().show(ft, "BluetoothConnector");
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean result = false;
		
		switch (keyCode) {
		// The hardware menu key opens or closes the drawer instead of an options menu.
		case KeyEvent.KEYCODE_MENU:
			toggleDrawer();

			result = true;
			break;
		default:
			result = super.onKeyUp(keyCode, event);
		}
		
		return result;
	}
	
	/**
	 * A null group id makes onSetGroupName create a new group rather than rename one.
	 */
	public void addNewGroup() {

		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		Fragment prev = getSupportFragmentManager().findFragmentByTag("GroupNameEditFragment");
		if (prev != null)
			ft.remove(prev);
		
		ft.addToBackStack(null);
		
		GroupNameEditFragment.newInstance(null).show(ft, "GroupNameEditFragment");
	}

	/**
	 * Creation or lookup and the rename share one transaction. A null id creates a group through
	 * Group.createInRealm; otherwise the group is found by its "id" field.
	 */
	@Override
	public void onSetGroupName(String groupId, String name) {

		Log.v(TAG, "set name " + name + " for group " + groupId);

		mRealm.beginTransaction();
		Group group;
		if (groupId == null) {
			group = Group.createInRealm(mRealm);
		} else {
			group = mRealm.where(Group.class)
				.equalTo("id", groupId)
				.findFirst();
		}

		group.setName(name);
		mRealm.commitTransaction();

	}
	
	public void addNewModule() {

		Intent intent = new Intent(MainActivity.this, ModuleDetailsActivity.class);
		intent.putExtra(ModuleDetailsActivity.EXTRA_ACTION, ModuleDetailsActivity.ACTION_ADD);
		startActivity(intent);
	}
	
	/**
	 * A scenario needs at least one module; with none, a message dialog is shown instead.
	 * Otherwise an empty scenario is written at once so the selection dialog can work on its id.
	 * onConfirm then opens its details and onCancel deletes it.
	 */
	public void addNewScenario() {

		Log.v(TAG, "adding new scenario");

		// require at least one module
		if (mRealm.where(Module.class).count() == 0) {

			AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
			builder.setMessage(R.string.scenario_no_modules)
					.setNeutralButton(R.string.action_ok, null);
			
			AlertDialog dialog = builder.create();
			dialog.show();
			
		} else {
			mRealm.beginTransaction();
			Scenario scenario = Scenario.createInRealm(mRealm);
			mRealm.commitTransaction();

			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			Fragment prev = getSupportFragmentManager().findFragmentByTag("ScenarioSelectModules");
			if (prev != null)
				ft.remove(prev);
			
			ft.addToBackStack(null);
			ScenarioSelectModulesDialogFragment newFragment = ScenarioSelectModulesDialogFragment.newInstance(scenario.getId());
			newFragment.setOnSelectModuleListener(this);
			newFragment.show(ft, "ScenarioSelectModules");
		}
	}

	/**
	 * Individual selection changes need no action here; only onConfirm and onCancel act.
	 */
	@Override
	public void onSelectedModule(Module module) {
	}

	@Override
	public void onDeselectedModule(Module module) {
	}

	@Override
	public void onConfirm(Scenario scenario) {

		// open scenario details when creating new scenario.
		Intent intent = new Intent(MainActivity.this, ScenarioDetailsActivity.class);
		intent.putExtra("scenarioId", scenario.getId());
		startActivity(intent);

	}

	/**
	 * Deletes the scenario created in addNewScenario, so a cancelled selection leaves no empty
	 * scenario behind.
	 */
	@Override
	public void onCancel(Scenario scenario) {

		mRealm.beginTransaction();
		Scenario.removeFromRealm(scenario);
		mRealm.commitTransaction();
	}

	/**
	 * A null id creates a scenario and then opens its details with the module selector popup
	 * requested. A non-null id only renames and returns early.
	 */
	@Override
	public void onSetScenarioName(String scenarioId, String name) {

		Log.v(TAG, "set name " + name + " for scenario " + scenarioId);

		mRealm.beginTransaction();
		Scenario scenario;
		if (scenarioId == null) {
			scenario = Scenario.createInRealm(mRealm);
		} else {
			scenario = mRealm.where(Scenario.class)
				.equalTo("id", scenarioId)
				.findFirst();
		}

		scenario.setName(name);
		mRealm.commitTransaction();

		// open scenario details when creating new scenario; a renamed one stays in the list.
		if (scenarioId != null)
			return;
		Intent intent = new Intent(MainActivity.this, ScenarioDetailsActivity.class);
		intent.putExtra("scenarioId", scenario.getId());
		intent.putExtra("popupSelector", true);
		startActivity(intent);

	}
	
	/**
	 * On the modules page the title opens or closes the drawer; on any other page it returns to
	 * modules.
	 */
	public void gotoHome() {
		if (mViewPager.getCurrentItem() == PAGE_MODULES)
			toggleDrawer();
		else
			mViewPager.setCurrentItem(PAGE_MODULES);
	}

	public void toggleDrawer() {
		Log.v(TAG, "TOGGLE DRAWER");
		
		if (mDrawerAdapter.isOpen())
			mDrawerAdapter.close();
		else
			mDrawerAdapter.open();
	}
	
	public void selectedTimerDrawer() {
		Intent intent = new Intent(MainActivity.this, TimerListActivity.class);
		startActivity(intent);
	}
	
	public void selectedSettingsDrawer() {
		Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
		startActivity(intent);
	}
	
	public void selectedBackupRestoreDrawer() {
		Intent intent = new Intent(MainActivity.this, BackupRestoreActivity.class);
		startActivity(intent);
	}

	public void selectedWalkthroughDrawer() {
		showWalkthrough(true);
	}
	
	public void showWalkthrough(boolean cancelable) {
		Intent intent = new Intent(MainActivity.this, WalkthroughActivity.class);
		startActivity(intent);
	}
	
	public void selectedSupportDrawer() {
		Intent intent = new Intent(MainActivity.this, SupportActivity.class);
		startActivity(intent);
	}
	
	public void selectedAboutDrawer() {
		Intent intent = new Intent(MainActivity.this, AboutActivity.class);
		startActivity(intent);
	}
		
	public void selectedDeveloperDrawer() {
		Intent intent = new Intent(MainActivity.this, DeveloperActivity.class);
		startActivity(intent);
	}
  
	/**
	 * Supplies the three list fragments and their indicator icons, and keeps each created instance
	 * in fragmentList so the activity can call the fragments directly.
	 */
	class PagerAdapter extends FragmentPagerAdapter implements IconPagerAdapter {

		/**
		 * Sized by getCount(), which always returns 3, so indexes 0 to 2 are valid.
		 */
		Fragment fragmentList[] = new Fragment[getCount()];
		
		PagerAdapter(FragmentManager fm) {
			super(fm);
		}
		
		public Fragment getFragment(int position) {
			// Returns null until the pager has instantiated that page.
			return fragmentList[position];
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment;

			switch (position) {
			case PAGE_GROUPS:
				fragment = GroupListFragment.newInstance();
				break;
			case PAGE_MODULES:
				fragment = ModuleListFragment.newInstance();
				break;
			case PAGE_SCENARIOS:
				fragment = ScenarioListFragment.newInstance();
				break;
			default:
				// Only reached for an index outside the three pages.
				throw new RuntimeException("Tried to open imaginary pager page at index " + position);
			}

			return fragment;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
		    // The base class returns a fragment the FragmentManager already holds, for example
		    // after recreation, without calling getItem. Caching here therefore also captures
		    // restored fragments.
		    Fragment createdFragment = (Fragment) super.instantiateItem(container, position);
		    // save the appropriate reference depending on position
		    fragmentList[position] = createdFragment;
		    return createdFragment;
		}

		@Override
		public int getIconResId(int position) {
			
			int resId;

			switch (position) {
			case PAGE_GROUPS:
				resId = R.drawable.page_indicator_groups;
				break;
			case PAGE_MODULES:
				resId = R.drawable.page_indicator_module_list;
				break;
			case PAGE_SCENARIOS:
				resId = R.drawable.page_indicator_scenarios;
				break;
			default:
				throw new RuntimeException("Tried to get imaginary pager icon at index " + position);
			}
			
			return resId;
		}

		@Override
		public int getCount() {
			// Show 3 total pages.
			return 3;
		}
	}
	
	/**
	 * Timer sync requests from the list fragments are passed to AutoSyncTask.
	 */
	@Override
	public void requireTimerSync() {
		AutoSyncTask.request(this);
	}
	
	@Override
	public void onPickedGroup(Group group) {
		
		// Switch viewpager to moduleview
		mViewPager.setCurrentItem(PAGE_MODULES);
	}
	
	/**
	 * Index 1 is PAGE_MODULES; the cast and call rely on the pager having instantiated the modules
	 * fragment. The same holds for the two forwards below.
	 */
	@Override
	public void onWillChangeActiveGroup() {
		((ModuleListFragment) mSectionsPagerAdapter.getFragment(1)).onWillChangeActiveGroup();
	}
	
	@Override
	public void onChangedActiveGroup() {
		((ModuleListFragment) mSectionsPagerAdapter.getFragment(1)).onChangedActiveGroup();
	}

	
	@Override
	public void onPickedLabels(Module module, String labelOn, String labelOff) {
		((ModuleListFragment) mSectionsPagerAdapter.getFragment(1)).onPickedLabels(module, labelOn, labelOff);
	}
	
	/**
	 * Waits 250 ms, publishes progress once to show an "attempting" toast, waits another 250 ms,
	 * then reconnects by device name off the main thread. The result reuses the same toast to show
	 * success or failure.
	 */
	private class AutoConnectAttemptTask extends AsyncTask<Void, Integer, Boolean> {
		
		private Context mContext;
		private String mDeviceName;
		
		private Toast mToast;
		
		public AutoConnectAttemptTask(Context context, String deviceName) {
			mContext = context;
			mDeviceName = deviceName;
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			
			try {
				Thread.sleep(250);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			publishProgress(1);
			try {
				Thread.sleep(250);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			// The reconnect runs in doInBackground, so a slow connect does not block the UI
			// thread.
			return BTGateway.getInstance().reconnectWithDeviceNamed(mDeviceName);
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			String toast = getResources().getString(R.string.bluetooth_connection_attempt);
			// The resource text carries a ":deviceName" placeholder, which is replaced with the
			// name being tried.
			toast = toast.replace(":deviceName", mDeviceName);
			mToast = Toast.makeText(mContext, toast, Toast.LENGTH_LONG);
			mToast.show();
		}
		
		@Override
		protected void onPostExecute(Boolean success) {
			// The toast created in onProgressUpdate is reused, so the outcome replaces the attempt
			// message, shown for the short duration.
			if (success)
				mToast.setText(R.string.bluetooth_connection_attempt_success);
			else
				mToast.setText(R.string.bluetooth_connection_attempt_failure);
			
			mToast.setDuration(Toast.LENGTH_SHORT);
			mToast.show();
			
			super.onPostExecute(success);
		}
		
	}

}
