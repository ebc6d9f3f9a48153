package ch.landazo.btswitch.controllers.timers;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Switch;

import ch.landazo.btswitch.R;
import ch.landazo.btswitch.models.module.Module;
import ch.landazo.btswitch.models.timer.Timer;

import com.doomonafireball.betterpickers.radialtimepicker.RadialTimePickerDialog;

import io.realm.Realm;

import java.util.Calendar;

/**
 * Lets the user create a new timer for a module or edit a stored one, then saves it to Realm and
 * triggers an automatic sync. onCreate reads EXTRA_ACTION to choose between loadNewTimer and
 * loadTimerWithId, binds every view into a ViewHolder and fills it through populateViewsWithData.
 * The on and off times live in four int fields that the radial time pickers update. The chosen
 * module lives in mModule and is replaced when ModulePickerFragment calls onPickedModule. Nothing
 * reaches the database until pressedSave, which copies the view state into a timer inside a Realm
 * transaction, asks AutoSyncTask to sync and finishes the activity.
 */
public class TimerDetailsActivity extends ActionBarActivity implements ModulePickerFragment.OnPickedModuleListener {

	/**
	 * An extra argument declaring the action intended by this activity.
	 * Must be set to a valid integer, as defined in this class.
	 */
	public static final String EXTRA_ACTION = "TimerDetailsActivity.action";

	/**
	 * Values for EXTRA_ACTION; any other value, including the default of -1 used when the extra is
	 * absent, makes onCreate throw.
	 */
	public static final int ACTION_ADD = 1;
	public static final int ACTION_EDIT = 2;

	/**
	 * Assign Timers to a module (only when adding new!).
	 */
	public static final String EXTRA_MODULE_ID = "TimerDetailsActivity.moduleId";

	/**
	 * Display or edit the detail information of a stored timer.
	 * The actionbar title will change accordingly.
	 */
	public static final String EXTRA_TIMER_ID = "TimerDetailsActivity.timerId";

	/**
	 * Opened in onCreate and closed in onDestroy; mTimer and mModule loaded from it are usable
	 * only while it is open.
	 */
	private Realm mRealm;
	private ViewHolder mViewHolder;
	private int mAction;
	private Timer mTimer;
	private Module mModule;
	/**
	 * Working copy of the on and off times. It is kept outside mTimer so picker changes never
	 * write to a managed timer outside a transaction, and they are dropped if the user leaves
	 * without saving.
	 */
	private int onHour, onMinute, offHour, offMinute;

	protected static final String TAG = "TimerDetailsActivity";

	public TimerDetailsActivity() {
		// The holder exists from construction, but its view fields stay null until onCreate binds
		// them.
		mViewHolder = new ViewHolder();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_timer_details);
		ActionBar actionBar = getSupportActionBar();

		// Must be opened before the load methods below, which query it.
		mRealm = Realm.getDefaultInstance();

		Intent intent = getIntent();

		mAction = intent.getIntExtra(EXTRA_ACTION, -1);
		switch (mAction) {
			case ACTION_ADD:
				String moduleId = intent.getStringExtra(EXTRA_MODULE_ID);
				actionBar.setTitle(R.string.title_activity_add_timer);
				loadNewTimer(moduleId);
				break;

			case ACTION_EDIT:
				actionBar.setTitle(R.string.title_activity_edit_timer);
				loadTimerWithId(intent.getStringExtra(EXTRA_TIMER_ID));
				break;

			default:
				throw new RuntimeException("No valid action declaration has been set! either add or edit a module.");
		}

		/*******
		 * Retrieve all the views and set listeners.
		 */
		mViewHolder.label = (EditText) findViewById(R.id.label);

		// Views are bound after the timer is loaded; populateViewsWithData at the end needs both
		// the loaded data and every bound view.
		mViewHolder.module = new ch.landazo.btswitch.controllers.pickers.ModulePickerFragment.ModuleItemViewHolder(findViewById(R.id.module_picker_item));
		mViewHolder.module.setOnSelectClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// DialogFragment.show() will take care of adding the fragment
				// in a transaction.  We also want to remove any currently showing
				// dialog, so make our own transaction and take care of that here.
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				// Removing a picker already registered under the same tag keeps repeated taps from
				// stacking dialogs, and addToBackStack lets the back key dismiss the new one.
				Fragment prev = getSupportFragmentManager().findFragmentByTag("ModulePickerFragment");
				if (prev != null) {
					ft.remove(prev);
				}
				ft.addToBackStack(null);

				// Create and show the dialog.
				ModulePickerFragment newFragment = ModulePickerFragment.newInstance(mModule.getId());
				newFragment.show(ft, "ModulePickerFragment");
			}
		});

		mViewHolder.switchOn = (Switch) findViewById(R.id.switchOn);
		mViewHolder.switchOff = (Switch) findViewById(R.id.switchOff);

		mViewHolder.timeOnBtn = (Button) findViewById(R.id.timeOnBtn);
		mViewHolder.timeOnBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog opens at the held on time and writes the choice back to onHour,
				// onMinute and the button label.
				RadialTimePickerDialog timePickerDialog = RadialTimePickerDialog.newInstance(new RadialTimePickerDialog.OnTimeSetListener() {
					@Override
					public void onTimeSet(RadialTimePickerDialog radialTimePickerDialog, int hourOfDay, int minute) {
						onHour = hourOfDay;
						onMinute = minute;
						// Hours are not padded and minutes are padded to two digits, so 7 and 5
						// become "7:05" and 18 and 30 become "18:30".
						mViewHolder.timeOnBtn.setText(String.format("%d:%02d", onHour, onMinute));
					}
				}, onHour, onMinute, true);
				timePickerDialog.show(getSupportFragmentManager(), "onTimePicker");
			}
		});

		mViewHolder.timeOffBtn = (Button) findViewById(R.id.timeOffBtn);
		mViewHolder.timeOffBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Mirrors the on-time picker for offHour and offMinute, under its own fragment
				// tag.
				RadialTimePickerDialog timePickerDialog = RadialTimePickerDialog.newInstance(new RadialTimePickerDialog.OnTimeSetListener() {
					@Override
					public void onTimeSet(RadialTimePickerDialog radialTimePickerDialog, int hourOfDay, int minute) {
						offHour = hourOfDay;
						offMinute = minute;
						mViewHolder.timeOffBtn.setText(String.format("%d:%02d", offHour, offMinute));
					}
				}, offHour, offMinute, true);
				timePickerDialog.show(getSupportFragmentManager(), "offTimePicker");
			}
		});

		mViewHolder.switchRepeat = (Switch) findViewById(R.id.switchRepeat);

		mViewHolder.switchSecurity = (Switch) findViewById(R.id.switchSecurity);

		mViewHolder.monday = (CheckBox) findViewById(R.id.monday);
		mViewHolder.tuesday = (CheckBox) findViewById(R.id.tuesday);
		mViewHolder.wednesday = (CheckBox) findViewById(R.id.wednesday);
		mViewHolder.thursday = (CheckBox) findViewById(R.id.thursday);
		mViewHolder.friday = (CheckBox) findViewById(R.id.friday);
		mViewHolder.saturday = (CheckBox) findViewById(R.id.saturday);
		mViewHolder.sunday = (CheckBox) findViewById(R.id.sunday);

		populateViewsWithData(mTimer, mModule);
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_timer_details, menu);

		// A custom button replaces the menu item's own view. Clicks on an action view do not reach
		// onOptionsItemSelected, so the button calls pressedSave itself.
		Button btnSave = (Button) getLayoutInflater().inflate(R.layout.actionbar_button, null);
		btnSave.setId(R.id.action_save);
		btnSave.setText(R.string.ic_ok);
		btnSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pressedSave();
			}
		});
		menu.findItem(R.id.action_save).setActionView(btnSave);

		return true;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = true;
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == R.id.action_save) {
			pressedSave();
		}
		else {
			consumed = super.onOptionsItemSelected(item);
		}

		return consumed;
	}

	public void pressedSave() {
		// Saving comes first so that AutoSyncTask.request, which reads all timers from Realm,
		// already includes this one; finish is called without waiting for the sync result.
		saveTimer();
		Log.v(TAG, "SAVING timer");
		AutoSyncTask.request(this);
		finish();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mRealm.close();
	}

	@Override
	public void onPickedModule(ModulePickerFragment modulePickerFragment, Module module) {
		Log.v(TAG, "picked module "+module.getId());
		// A learn-code module with index "16" gets the attention background, and any other module
		// a transparent one. AutoSyncTask.request declines to sync while any timer uses such a
		// module.
		if (module.getCodeType() == Module.TYPE_LEARNCODE && module.getLearnIndex().equals("16")) mViewHolder.module.root.setBackgroundColor(getResources().getColor(R.color.ColorBackgroundAttention));
		else mViewHolder.module.root.setBackgroundColor(getResources().getColor(R.color.ColorTransparent));
		mModule = module;
		mViewHolder.module.loadModule(module);
	}

	private void loadNewTimer(String moduleId) {
		// This unmanaged Timer only supplies defaults for the form; for ACTION_ADD, saveTimer
		// creates a separate Realm object and never stores this one.
		mTimer = new Timer();
		mTimer.setLabel("");

		mModule = mRealm.where(Module.class).equalTo("id", moduleId).findFirst();

		mTimer.setTurnsOn(false);
		mTimer.setTurnsOff(false);

		Calendar now = Calendar.getInstance();
		// Both times start at the current hour and minute, for example 14:07 for on and off alike.
		onHour = offHour = now.get(Calendar.HOUR_OF_DAY);
		onMinute = offMinute = now.get(Calendar.MINUTE);
		mTimer.setRepeatEnabled(false);
		mTimer.setSecurityEnabled(false);
		// Seven entries, all off, read back by index 0 to 6, which getWeekdayCheckBox maps to
		// Monday through Sunday.
		mTimer.setActiveWeekdays(new byte[] {0,0,0,0,0,0,0});
	}

	private void loadTimerWithId(String timerId) {
		Log.v(TAG,"TRYING TO LOAD timer with id "+timerId);
		mTimer = mRealm.where(Timer.class).equalTo("id",timerId).findFirst();

		// An unknown or missing id stops the activity with a RuntimeException instead of showing
		// an empty form.
		if (mTimer == null)
			throw new RuntimeException("Timer with id "+timerId+" could not be loaded.");

		mModule = mTimer.getModule();

		onHour = mTimer.getOnHour();
		onMinute = mTimer.getOnMinute();
		offHour = mTimer.getOffHour();
		offMinute = mTimer.getOffMinute();
	}

	private void populateViewsWithData(Timer timer, Module module) {
		mViewHolder.label.setText(timer.getLabel());
		mViewHolder.module.loadModule(module);
		if (module.getCodeType() == Module.TYPE_LEARNCODE && module.getLearnIndex().equals("16")) mViewHolder.module.root.setBackgroundColor(getResources().getColor(R.color.ColorBackgroundAttention));
		else mViewHolder.module.root.setBackgroundColor(getResources().getColor(R.color.ColorTransparent));
		// Switch states come from mTimer, while the time labels come from the int fields that the
		// load methods filled beforehand.
		mViewHolder.switchOn.setChecked(mTimer.isTurnsOn());
		mViewHolder.switchOff.setChecked(mTimer.isTurnsOff());
		mViewHolder.timeOnBtn.setText(String.format("%d:%02d", onHour, onMinute));
		mViewHolder.timeOffBtn.setText(String.format("%d:%02d", offHour, offMinute));
		mViewHolder.switchRepeat.setChecked(mTimer.isRepeatEnabled());
		mViewHolder.switchSecurity.setChecked(mTimer.isSecurityEnabled());

		for (int i=0; i<7; ++i) {
			mViewHolder.getWeekdayCheckBox(i).setChecked(Timer.getActiveWeekday(mTimer, i));
		}
	}

	private void copyViewDataToTimer(Timer timer) {
		// Calls the timer's setters, so for a managed timer this must run inside an open Realm
		// transaction, as saveTimer does.
		timer.setLabel(mViewHolder.label.getText().toString());
		Timer.attachModule(timer, mModule);
		timer.setTurnsOn(mViewHolder.switchOn.isChecked());
		timer.setTurnsOff(mViewHolder.switchOff.isChecked());
		timer.setOnHour(onHour);
		timer.setOnMinute(onMinute);
		timer.setOffHour(offHour);
		timer.setOffMinute(offMinute);
		timer.setRepeatEnabled(mViewHolder.switchRepeat.isChecked());
		timer.setSecurityEnabled(mViewHolder.switchSecurity.isChecked());
		// The array order, Monday to Sunday, must match the indices that getWeekdayCheckBox uses
		// when the form is loaded.
		timer.setActiveWeekdays(new byte[] {mViewHolder.monday.isChecked() ? Timer.ON : Timer.OFF,
																								 mViewHolder.tuesday.isChecked() ? Timer.ON : Timer.OFF,
																								 mViewHolder.wednesday.isChecked() ? Timer.ON : Timer.OFF,
																								 mViewHolder.thursday.isChecked() ? Timer.ON : Timer.OFF,
																								 mViewHolder.friday.isChecked() ? Timer.ON : Timer.OFF,
																								 mViewHolder.saturday.isChecked() ? Timer.ON : Timer.OFF,
																								 mViewHolder.sunday.isChecked() ? Timer.ON : Timer.OFF});
	}

	public void saveTimer() {
		// Adding creates a new Realm object and fills it within one transaction, while editing
		// overwrites the loaded mTimer in place. Any other action value writes nothing, though
		// onCreate already rejects such values.
		if (mAction == ACTION_ADD) {
			mRealm.beginTransaction();
			Timer timer = Timer.createInRealm(mRealm);
			copyViewDataToTimer(timer);
			mRealm.commitTransaction();
		}
		else if (mAction == ACTION_EDIT) {
			mRealm.beginTransaction();
			copyViewDataToTimer(mTimer);
			mRealm.commitTransaction();
		}
	}


	/**
	 * Container Object for references to all views being displayed.
	 */
	private class ViewHolder {
		public EditText label;
		public ch.landazo.btswitch.controllers.pickers.ModulePickerFragment.ModuleItemViewHolder module;
		public Switch switchOn;
		public Switch switchOff;
		public Button timeOnBtn;
		public Button timeOffBtn;
		public Switch switchRepeat;
		public Switch switchSecurity;
		public CheckBox monday;
		public CheckBox tuesday;
		public CheckBox wednesday;
		public CheckBox thursday;
		public CheckBox friday;
		public CheckBox saturday;
		public CheckBox sunday;

		/**
		 * Maps 0 to Monday through 6 to Sunday; any other index returns null.
		 */
		public CheckBox getWeekdayCheckBox(int weekday) {
			CheckBox cbx = null;
			switch (weekday) {
				case 0: cbx = monday; break;
				case 1: cbx = tuesday; break;
				case 2: cbx = wednesday; break;
				case 3: cbx = thursday; break;
				case 4: cbx = friday; break;
				case 5: cbx = saturday; break;
				case 6: cbx = sunday; break;
			}
			return cbx;
		}
	}
}
