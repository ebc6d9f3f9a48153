/*
 * Edits one scenario, loaded by the id in the launching intent, and lists its presets from Realm
 * in a drag-sortable list. Users can rename the scenario, add or remove modules through a picker
 * dialog, set each preset to on, off or a dim level, and reorder rows by dragging. One Realm
 * instance is opened in onCreate, used by the activity, adapter and row listeners for every write
 * transaction, and closed in onDestroy. The name field is saved on Up, on Back and on the
 * keyboard's Done action, and Back also refreshes any home-screen widgets bound to this scenario.
 */
package ch.landazo.btswitch.controllers.scenarios;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import ch.landazo.btswitch.R;
import ch.landazo.btswitch.addons.widgets.ScenarioWidgetProvider;
import ch.landazo.btswitch.models.image.Image;
import ch.landazo.btswitch.models.module.Module;
import ch.landazo.btswitch.models.scenarios.Preset;
import ch.landazo.btswitch.models.scenarios.Scenario;
import ch.landazo.btswitch.models.widgets.Widget;
import ch.landazo.btswitch.views.Styler;

import com.mobeta.android.dslv.DragSortListView;

import io.realm.Realm;
import io.realm.RealmBaseAdapter;
import io.realm.RealmResults;

/**
 * Acts as the picker dialog's listener, so selection changes made in the dialog come back here and
 * redraw the preset list.
 */
public class ScenarioDetailsActivity extends ActionBarActivity implements
		ScenarioSelectModulesDialogFragment.OnSelectModuleListener {

	/**
	 * String extra holding the scenario id; onCreate uses it both to load the scenario and to
	 * filter presets by "scenario.id".
	 */
	public static final String EXTRA_SCENARIO_ID = "scenarioId";
	/**
	 * Boolean extra read in onPostResume; when true the module picker opens as soon as the
	 * activity has resumed.
	 */
	public static final String EXTRA_POPUP_SELECTOR = "popupSelector";

	private static final String TAG = "ScenarioDetailsActivity";

	/**
	 * Item id of the context menu's remove entry, matched again in onContextItemSelected.
	 */
	private static final int ACTION_DELETE = 30901;

	/**
	 * Opened in onCreate and closed in onDestroy; every write in this activity and its inner
	 * classes runs in a begin/commit transaction on this instance.
	 */
	private Realm mRealm;
	private ViewHolder mView;
	private Scenario mScenario;
	private PresetAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scenario_details);

		String scenarioId = getIntent().getStringExtra(EXTRA_SCENARIO_ID);

		// The Realm has to be open before the scenario lookup and the preset query below, since
		// both read through it.
		mRealm = Realm.getDefaultInstance();
		mScenario = Scenario.getById(scenarioId, mRealm);

		mView = new ViewHolder(getWindow().getDecorView().findViewById(
				android.R.id.content));

		// Only presets whose scenario link has this id are listed, sorted on position; drop()
		// re-sorts with the same field and flag after reordering.
		RealmResults<Preset> list = mRealm.where(Preset.class)
				.equalTo("scenario.id", scenarioId)
				.findAllSorted("position", false);
		// Passing true lets the adapter follow Realm changes, so committed edits such as
		// removePreset show up in the list.
		mAdapter = new PresetAdapter(this, list, true);
		mView.list.setAdapter(mAdapter);

		// Drag reordering is wired only when the layout supplies a DragSortListView; any other
		// AbsListView still shows the presets but cannot reorder them.
		if (mView.list instanceof DragSortListView) {
			DragSortListView dslv = (DragSortListView) mView.list;
			dslv.setDropListener(mAdapter);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_scenario_details, menu);

		// The menu item gets a custom button as its action view, which takes the item's clicks, so
		// the button opens the picker itself; it reuses the menu item's id.
		Button button = (Button) getLayoutInflater().inflate(
				R.layout.actionbar_button, null);
		button.setId(R.id.action_select_modules);
		button.setText(R.string.ic_house_lookup);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showModulePickerDialog();
			}
		});
		menu.findItem(R.id.action_select_modules).setActionView(button);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		boolean handled;

		Log.v(TAG, "detected options item " + item.toString());

		// noinspection SimplifiableIfStatement
		if (id == R.id.action_select_modules) {
			showModulePickerDialog();
			handled = true;
		} else {
			// Up saves the trimmed name before the default handling runs, like Back does in
			// onBackPressed.
			if (id == android.R.id.home)
				setScenarioName(mView.scenarioName.getText().toString().trim());

			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	@Override
	public void onBackPressed() {
		setScenarioName(mView.scenarioName.getText().toString().trim());
		// Widgets showing this scenario get an update broadcast so they pick up the new name; with
		// no bound widgets nothing is sent.
		int[] widgetIds = Widget.getWidgetIdsForScenario(mRealm,
				mScenario.getId());
		if (widgetIds.length > 0) {
			Intent updateIntent = ScenarioWidgetProvider.createUpdateBroadcast(
					this, widgetIds);
			sendBroadcast(updateIntent);
		}
		super.onBackPressed();
	}

	@Override
	public void onResume() {
		super.onResume();
		mView.scenarioName.setText(mScenario.getName());

		// Paired with unregisterForContextMenu in onPause, so the list only offers context menus
		// while the activity is in the foreground.
		registerForContextMenu(mView.list);
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();

		// Checked in onPostResume, so the dialog's fragment transaction is committed only once the
		// activity and its fragments have resumed.
		if (this.getIntent().getBooleanExtra(EXTRA_POPUP_SELECTOR, false)) {
			Toast.makeText(this, "showing module selector", Toast.LENGTH_SHORT)
					.show();
			showModulePickerDialog();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterForContextMenu(mView.list);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mRealm.close();
	}

	private void showModulePickerDialog() {
		// Any picker already shown under the same tag is removed first, so only one is on screen;
		// adding the transaction to the back stack lets Back dismiss the dialog.
		FragmentTransaction ft = getSupportFragmentManager()
				.beginTransaction();
		Fragment prev = getSupportFragmentManager().findFragmentByTag(
				"ScenarioSelectModules");
		if (prev != null) {
			ft.remove(prev);
		}
		ft.addToBackStack(null);

		// Create and show the dialog.
		ScenarioSelectModulesDialogFragment newFragment = ScenarioSelectModulesDialogFragment
				.newInstance(mScenario.getId());
		newFragment.setOnSelectModuleListener(this);
		newFragment.show(ft, "ScenarioSelectModules");
	}

	@Override
	public void onSelectedModule(Module module) {
		// The dialog may add or remove presets for this scenario, so the list is invalidated and
		// redrawn.
		mAdapter.notifyDataSetInvalidated();
	}

	@Override
	public void onDeselectedModule(Module module) {
		mAdapter.notifyDataSetInvalidated();
	}

	@Override
	public void onConfirm(Scenario scenario) {

	}

	@Override
	public void onCancel(Scenario scenario) {

	}

	/**
	 * Realm objects may only be changed inside a write transaction; an empty string is stored as
	 * is.
	 */
	public void setScenarioName(String name) {
		mRealm.beginTransaction();
		mScenario.setName(name);
		mRealm.commitTransaction();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// Only the preset list gets a menu; the header shows the module label when it is not
		// empty, and the single entry is a red-iconified remove action whose condensed title is
		// the plain string.
		switch (v.getId()) {
		case android.R.id.list:
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

			Module module = mAdapter.getItem(info.position).getModule();

			if (module.getLabel().length() != 0) {
				menu.setHeaderTitle(module.getLabel());
			}

			menu.add(
					Menu.NONE,
					ACTION_DELETE,
					Menu.NONE,
					Styler.fromResource(this, R.string.action_remove_ic)
							.iconify(new ForegroundColorSpan(Color.RED)).get())
					.setTitleCondensed(
							getResources().getString(R.string.action_remove_ic));

			break;

		default:
			break;
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		boolean handled = true;

		switch (item.getItemId()) {
		case ACTION_DELETE:
			// info.position is the clicked row's index in the adapter, so it picks the same preset
			// the menu was opened on.
			Preset preset = mAdapter.getItem(info.position);

			mRealm.beginTransaction();
			Scenario.removePreset(preset);
			mRealm.commitTransaction();

			break;

		default:
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	/**
	 * Renders one row per preset and implements DropListener so drag-and-drop rewrites preset
	 * positions in Realm.
	 */
	class PresetAdapter extends RealmBaseAdapter<Preset> implements
			DragSortListView.DropListener {

		public PresetAdapter(Context context,
				RealmResults<Preset> realmResults,
				boolean automaticUpdate) {
			super(context, realmResults, automaticUpdate);
		}

		@Override
		public View getView(final int position, View v, ViewGroup parent) {
			Preset preset = realmResults.get(position);
			Module module = preset.getModule();
			ViewHolder viewHolder;

			// A new row gets its holder and action listener once; a recycled row rebinds its
			// existing listener to this preset, otherwise its buttons would still edit the preset
			// the view was first built for.
			if (v == null) {
				v = inflater.inflate(R.layout.preset_list_item, parent, false);
				viewHolder = new ViewHolder(v);
				viewHolder.setModuleActionListener(new OnModuleActionListener(
						preset));
				v.setTag(viewHolder);
				registerForContextMenu(viewHolder.label);
				registerForContextMenu(viewHolder.codeLabel);
				registerForContextMenu(viewHolder.code);
			} else {
				viewHolder = (ViewHolder) v.getTag();
				viewHolder.listener.setPreset(preset);
			}

			// The dim bar shows only for learn-code modules on a dimmable device; this must run
			// before setImage, which reads the dimmable flag to pick the icon frame.
			viewHolder.setDimmableUI(module.getDevice().getCapDimmable()
					&& module.getCodeType() == Module.TYPE_LEARNCODE);

			viewHolder.setImage(module.getImage());

			if (module.getLabel().length() > 0) {
				viewHolder.label.setText(module.getLabel());
				viewHolder.label.setTextColor(ViewHolder.COLOR_NAME_SET);
			} else {
				viewHolder.label.setText(R.string.module_no_name);
				viewHolder.label.setTextColor(ViewHolder.COLOR_NAME_NOT_SET);
			}

			switch (module.getCodeType()) {
			case Module.TYPE_CODEWHEEL:
				viewHolder.code.setText(module.getWheelLetter()
						+ module.getWheelNumber());
				break;
			case Module.TYPE_LEARNCODE:
				viewHolder.code.setText(module.getLearnIndex());
				break;
			}

			// Dim level is a fraction of the bar's range, as written by onStopTrackingTouch; for
			// example 0.5 with a max of 100 gives progress 50.
			int progress = Math.round(preset.getDimLevel()
					* viewHolder.dimBar.getMax());
			viewHolder.dimBar.setProgress(progress);

			// A module with an empty on or off label has that button hidden; the check runs on
			// every bind because row views are recycled.
			if (module.getOnLabel().length() == 0) {
				viewHolder.btnOn.setVisibility(View.GONE);
			} else {
				viewHolder.btnOn.setVisibility(View.VISIBLE);
				viewHolder.btnOn.setText(module.getOnLabel());
			}

			if (module.getOffLabel().length() == 0) {
				viewHolder.btnOff.setVisibility(View.GONE);
			} else {
				viewHolder.btnOff.setVisibility(View.VISIBLE);
				viewHolder.btnOff.setText(module.getOffLabel());
			}

			// preset actions: 1 = on, 2 = off, 3 = dim
			switch (preset.getAction()) {
			case Preset.ACTION_ON:
				setSelectedView(viewHolder.btnOn, 1);
				unsetSelectedView(viewHolder.btnOff, 2);
				unsetSelectedView(viewHolder.dimBar, 3);
				break;
			case Preset.ACTION_OFF:
				unsetSelectedView(viewHolder.btnOn, 1);
				setSelectedView(viewHolder.btnOff, 2);
				unsetSelectedView(viewHolder.dimBar, 3);
				break;
			case Preset.ACTION_DIM:
				unsetSelectedView(viewHolder.btnOn, 1);
				unsetSelectedView(viewHolder.btnOff, 2);
				setSelectedView(viewHolder.dimBar, 3);
				break;
			default:
				unsetSelectedView(viewHolder.btnOn, 1);
				unsetSelectedView(viewHolder.btnOff, 2);
				unsetSelectedView(viewHolder.dimBar, 3);
				break;
			}

			return v;
		}

		/**
		 * Variant 1 is the left (on) button, 2 the right (off) button, 3 the dim bar; the casts
		 * require the view to match its variant. The bar's drawables change only on Jelly Bean or
		 * later, so older systems keep the default look.
		 */
		private void setSelectedView(View btn, int variant) {
			switch (variant) {
			case 1:
				btn.setBackgroundResource(R.drawable.button_left_highlighted);
				((Button) btn)
						.setTextColor(getResources().getColor(
								R.color.ButtonHighlightedTextColor));
				break;
			case 2:
				btn.setBackgroundResource(R.drawable.button_right_highlighted);
				((Button) btn)
						.setTextColor(getResources().getColor(
								R.color.ButtonHighlightedTextColor));
				break;
			case 3:
				SeekBar seekBar = (SeekBar) btn;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					seekBar.setThumb(getResources().getDrawable(
							R.drawable.blue_scrubber_control));
					seekBar.setProgressDrawable(getResources().getDrawable(
							R.drawable.blue_scrubber_progress));
				}
				break;
			}
		}

		/**
		 * Mirror of setSelectedView that restores the normal look for the same three variants.
		 */
		private void unsetSelectedView(View btn, int variant) {
			switch (variant) {
			case 1:
				btn.setBackgroundResource(R.drawable.button_left);
				((Button) btn)
						.setTextColor(getResources().getColorStateList(
								R.color.button_text_color));
				break;
			case 2:
				btn.setBackgroundResource(R.drawable.button_right);
				((Button) btn)
						.setTextColor(getResources().getColorStateList(
								R.color.button_text_color));
				break;
			case 3:
				SeekBar seekBar = (SeekBar) btn;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					seekBar.setThumb(getResources().getDrawable(
							R.drawable.gray_scrubber_control));
					seekBar.setProgressDrawable(getResources().getDrawable(
							R.drawable.gray_scrubber_progress));
				}
				break;
			}
		}

		/**
		 * Caches one row's widgets; the listener is kept so a recycled row can be pointed at a new
		 * preset.
		 */
		private class ViewHolder {
			View root;
			ImageView iconWrap;
			TextView label;
			TextView codeLabel;
			TextView code;
			OnModuleActionListener listener;
			Button btnOn;
			Button btnOff;
			SeekBar dimBar;

			/**
			 * Set by setDimmableUI and read by setImage to choose between the dimmable and normal
			 * icon frames.
			 */
			private boolean dimmable = false;

			/**
			 * Opaque gray for a module without a name, opaque black for one with a label.
			 */
			protected static final int COLOR_NAME_NOT_SET = 0xFF888888;
			protected static final int COLOR_NAME_SET = 0xFF000000;

			ViewHolder(View root) {
				this.root = root;
				this.label = (TextView) root.findViewById(R.id.label);
				this.iconWrap = (ImageView) root.findViewById(R.id.icon);
				this.codeLabel = (TextView) root.findViewById(R.id.code_label);
				this.code = (TextView) root.findViewById(R.id.code);
				this.btnOn = (Button) root.findViewById(R.id.btnOn);
				this.btnOff = (Button) root.findViewById(R.id.btnOff);
				this.dimBar = (SeekBar) root.findViewById(R.id.dimBar);
			}

			public void setModuleActionListener(
					OnModuleActionListener listener) {
				this.listener = listener;
				btnOn.setOnClickListener(listener);
				btnOff.setOnClickListener(listener);
				dimBar.setOnSeekBarChangeListener(listener);
			}

			public void setDimmableUI(boolean dimmable) {
				this.dimmable = dimmable;

				if (dimmable) {
					dimBar.setVisibility(View.VISIBLE);
				} else {
					dimBar.setVisibility(View.GONE);
				}
			}

			public void setImage(Image image) {
				LayerDrawable iconLayers;
				if (dimmable) {
					iconLayers = (LayerDrawable) getResources().getDrawable(
							R.drawable.device_dimmable);
				} else {
					iconLayers = (LayerDrawable) getResources().getDrawable(
							R.drawable.device_normal);
				}

				// Drawables from resources share state, so the layered icon is mutated before its
				// module_icon layer is swapped, keeping other rows' icons unchanged.
				iconLayers.mutate();

				iconLayers.setDrawableByLayerId(R.id.module_icon,
						image.getDrawable());

				iconWrap.setImageDrawable(iconLayers);
				iconWrap.setScaleType(ImageView.ScaleType.FIT_XY);
			}
		}

		/**
		 * One instance per row view, serving the on/off buttons and the dim bar; setPreset
		 * retargets it when the row is recycled.
		 */
		private class OnModuleActionListener implements View.OnClickListener,
				SeekBar.OnSeekBarChangeListener {
			private Preset mPreset;
			/**
			 * Last dim value from Module.getDimLevelValue, used only to log when a finished drag
			 * changes it.
			 */
			private int mCurrentDimLevel;

			OnModuleActionListener(Preset preset) {
				this.setPreset(preset);
			}

			public void setPreset(Preset preset) {
				mPreset = preset;
				mCurrentDimLevel = Module.getDimLevelValue(preset
						.getDimLevel());
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			/**
			 * Writes only when the drag ends, not on each progress step; progress 30 of max 100
			 * stores 0.3 and also switches the preset to the dim action.
			 */
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				int progress = seekBar.getProgress();
				float dim = (float) progress / seekBar.getMax();

				mRealm.beginTransaction();
				mPreset.setAction(Preset.ACTION_DIM);
				mPreset.setDimLevel(dim);
				mRealm.commitTransaction();

				int newLevel = Module.getDimLevelValue(dim);
				if (newLevel != mCurrentDimLevel) {
					mCurrentDimLevel = newLevel;
					Log.v(TAG, "ACTION DIM " + newLevel);
				}
			}

			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.btnOn:
					Log.v(TAG, "ACTION ON");
					// Each button writes only when the action actually changes, so repeated taps
					// open no transaction.
					if (mPreset.getAction() != Preset.ACTION_ON) {
						mRealm.beginTransaction();
						mPreset.setAction(Preset.ACTION_ON);
						mRealm.commitTransaction();
					}
					break;
				case R.id.btnOff:
					Log.v(TAG, "ACTION OFF");
					if (mPreset.getAction() != Preset.ACTION_OFF) {
						mRealm.beginTransaction();
						mPreset.setAction(Preset.ACTION_OFF);
						mRealm.commitTransaction();
					}
					break;
				}
			}
		}

		/**
		 * Exposes the results so drop() can re-sort them after positions change.
		 */
		public RealmResults<Preset> getRealmResults() {
			return realmResults;
		}

		@Override
		public void drop(int from, int to) {
			// Dropping a row where it started changes nothing, so no transaction is opened.
			if (from == to)
				return;

			// d is +1 or -1, so each pass swaps the position values of the dragged row and the row
			// it passes. Moving row 1 to row 4 swaps it with rows 2, 3 and 4 (the results keep their
			// order until the commit), carrying row 1's position down one step at a time while the
			// rows in between each shift up by one.
			int d = (int) Math.signum(to - from);
			int i = from;
			mRealm.beginTransaction();
			Preset fromObj = mAdapter.getItem(from);
			while (i != to) {
				Preset toObj = mAdapter.getItem(i + d);
				int swap = fromObj.getPosition();
				fromObj.setPosition(toObj.getPosition());
				toObj.setPosition(swap);
				i += d;
			}
			mRealm.commitTransaction();

			// Re-sorting after the commit makes the results, and so the rows, follow the swapped
			// position values.
			mAdapter.getRealmResults().sort("position", false);
		}
	}

	/**
	 * Holds the activity's list and name field, and handles the field's cursor and Done key.
	 */
	class ViewHolder {
		View root;
		AbsListView list;
		android.widget.EditText scenarioName;

		ViewHolder(View root) {
			this.root = root;
			list = (AbsListView) root.findViewById(android.R.id.list);
			// The empty view is shown instead of the list while the scenario has no presets.
			list.setEmptyView(root.findViewById(android.R.id.empty));

			scenarioName = (EditText) root.findViewById(R.id.scenarioName);

			scenarioName.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mView.scenarioName.setCursorVisible(true);
				}
			});

			// A Back key press hides the cursor; returning false leaves the event for normal
			// handling, so Back still reaches the activity.
			scenarioName.setOnKeyListener(new View.OnKeyListener() {

				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					if ((event.getAction() == KeyEvent.ACTION_DOWN)
							&& (keyCode == KeyEvent.KEYCODE_BACK)) {
						mView.scenarioName.setCursorVisible(false);
					}
					return false;
				}
			});

			scenarioName
					.setOnEditorActionListener(new EditText.OnEditorActionListener() {
						@Override
						public boolean onEditorAction(TextView v, int actionId,
								KeyEvent event) {
							// Done saves the trimmed name, hides the soft keyboard and hides the
							// cursor; returning false still allows the default Done handling.
							if (actionId == EditorInfo.IME_ACTION_DONE) {
								setScenarioName(mView.scenarioName.getText()
										.toString().trim());
								InputMethodManager imm = (InputMethodManager) getBaseContext()
										.getSystemService(
												Context.INPUT_METHOD_SERVICE);
								imm.hideSoftInputFromWindow(v.getWindowToken(),
										0);
								mView.scenarioName.setCursorVisible(false);
							}

							return false;
						}
					});
		}
	}
}
