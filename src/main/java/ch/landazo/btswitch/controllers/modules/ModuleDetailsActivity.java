/*
 * Creates a new Module record or edits an existing one, chosen by the action extra read in
 * onCreate. For an add, a detached module with default values is built; for an edit, the stored
 * record is loaded by id. Both then fill the views through ViewHolder. The chosen device decides
 * which code type sections can be used, and ViewHolder keeps the radios, pickers and section alpha
 * in step. On save, the view state is copied into the module inside a Realm transaction, timer
 * sync and widget refresh are requested as needed, and the activity finishes.
 */
package ch.landazo.btswitch.controllers.modules;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.landazo.btswitch.R;
import ch.landazo.btswitch.addons.widgets.SwitchWidgetProvider;
import ch.landazo.btswitch.controllers.timers.AutoSyncTask;
import ch.landazo.btswitch.models.device.Device;
import ch.landazo.btswitch.models.groups.Group;
import ch.landazo.btswitch.models.image.Image;
import ch.landazo.btswitch.models.module.Module;
import ch.landazo.btswitch.models.timer.Timer;
import ch.landazo.btswitch.models.widgets.Widget;
import ch.landazo.wheelpicker.AbstractWheel;
import ch.landazo.wheelpicker.adapters.AbstractWheelTextAdapter;
import ch.landazo.wheelpicker.adapters.ArrayWheelAdapter;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.Arrays;

public class ModuleDetailsActivity extends ActionBarActivity {

    //
    // Constants
    //
    public static final String EXTRA_ACTION = "ModuleDetailsActivity.action";
    /**
     * Read only when the action is ACTION_EDIT; holds the id of the module to load.
     */
    public static final String EXTRA_MODULE_ID = "ModuleDetailsActivity.moduleId";
    /**
     * The action extra must be one of these two codes; any other value makes onCreate throw,
     * including a missing extra, which is read as -1.
     */
    public static final int ACTION_ADD = 1;
    public static final int ACTION_EDIT = 2;
    protected static final String TAG = "ModuleDetailsActivity";
    //
    // Attributes
    //
    private int mAction;
    /**
     * Opened in onCreate before any query and closed in onDestroy; every query and transaction in
     * the activity goes through this one instance.
     */
    private Realm mRealm;
    /**
     * For ACTION_ADD this starts as a detached object holding only defaults, and saveModule
     * replaces it with the record created in Realm; for ACTION_EDIT it is the stored record
     * itself.
     */
    private Module mModule;
    /**
     * The device used to fill the views at start; later gallery picks are read from the picker
     * instead and never change this field.
     */
    private Device mDevice;
    private ViewHolder mViewHolder;
    /**
     * Sorted by form and then name; gallery positions index straight into this list.
     */
    private RealmResults<Device> mDeviceList;

    //
    // View handling methods
    //
    public ModuleDetailsActivity() {
        // Created here so the holder exists before onCreate assigns its view fields.
        mViewHolder = new ViewHolder();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //init state
        setContentView(R.layout.activity_module_details);
        // Must be opened before the switch, because both load methods query it.
        mRealm = Realm.getDefaultInstance();
        ActionBar actionBar = getSupportActionBar();
        Intent data = getIntent();
        // A missing extra gives -1, which falls to the default branch below.
        mAction = data.getIntExtra(EXTRA_ACTION, -1);
        //action implementation
        switch (mAction) {
            case ACTION_ADD:
                actionBar.setTitle(R.string.title_activity_add_module);
                this.loadNewModule();
                break;
            case ACTION_EDIT:
                actionBar.setTitle(R.string.title_activity_edit_module);
                this.loadModuleWithId(data.getStringExtra(EXTRA_MODULE_ID));
                break;
            default:
                throw new RuntimeException(
                        "No valid action declaration has been set! either add or edit a module.");
        }

        // bind views
        mViewHolder.label = (EditText) findViewById(R.id.label);
        // The views are bound after the module is loaded but before populateViewsWithData, which
        // needs them.
        mViewHolder.deviceLabel = (TextView) findViewById(R.id.device_label);
        mViewHolder.devicePicker = (Gallery) findViewById(R.id.device_picker);
        mViewHolder.wheelContainer = findViewById(R.id.wheel_container);
        mViewHolder.wheelRadio = (RadioButton) findViewById(R.id.wheel_radio);
        mViewHolder.wheelLetterPicker = (AbstractWheel) findViewById(R.id.wheel_letter_picker);
        mViewHolder.wheelNumberPicker = (AbstractWheel) findViewById(R.id.wheel_number_picker);
        mViewHolder.learnContainer = findViewById(R.id.learn_container);
        mViewHolder.learnRadio = (RadioButton) findViewById(R.id.learn_radio);
        mViewHolder.learnIndexPicker = (AbstractWheel) findViewById(R.id.learn_index_picker);

        // setup device picker
        mDeviceList = mRealm.where(Device.class).findAllSorted("form", true, "name", true);
        // Images are collected in mDeviceList order, so gallery position i always matches
        // mDeviceList.get(i) in getSelectedDevice, onDeviceSelect and
        // DeviceGalleryAdapter.getView.
        Image[] imageList = new Image[mDeviceList.size()];
        for (int i = 0; i < mDeviceList.size(); i++) {
            imageList[i] = mDeviceList.get(i).getImage();
        }
        mViewHolder.devicePicker.setAdapter(new DeviceGalleryAdapter(this, imageList));
        // Device changes come only through this listener; it updates the label and the code type
        // sections.
        mViewHolder.devicePicker.setOnItemSelectedListener(onDeviceSelect);

        // setup wheel letter picker
        ArrayWheelAdapter<String> wheelLetterAdapter =
                new ArrayWheelAdapter<String>(this, Module.CODEWHEEL_LETTERS);
        wheelLetterAdapter.setItemResource(R.layout.wheelpicker_data_text);
        wheelLetterAdapter.setItemTextResource(R.id.text);
        wheelLetterAdapter.setTextTypeface(AbstractWheelTextAdapter.defaultTextTypeface);
        // The wheel positions index Module.CODEWHEEL_LETTERS, and getWheelLetter and
        // setWheelLetter rely on that to convert between positions and letters.
        mViewHolder.wheelLetterPicker.setViewAdapter(wheelLetterAdapter);
        // Four rows are visible on each of the three wheels.
        mViewHolder.wheelLetterPicker.setVisibleItems(4);

        // setup wheel number picker
        ArrayWheelAdapter<String> wheelNumberAdapter =
                new ArrayWheelAdapter<String>(this, Module.CODEWHEEL_NUMBERS);
        wheelNumberAdapter.setItemResource(R.layout.wheelpicker_data_text);
        wheelNumberAdapter.setItemTextResource(R.id.text);
        wheelNumberAdapter.setTextTypeface(AbstractWheelTextAdapter.defaultTextTypeface);
        // Positions index Module.CODEWHEEL_NUMBERS in the same way as the letter wheel.
        mViewHolder.wheelNumberPicker.setViewAdapter(wheelNumberAdapter);
        mViewHolder.wheelNumberPicker.setVisibleItems(4);

        // setup learn index picker
        ArrayWheelAdapter<String> learnIndexAdapter =
                new ArrayWheelAdapter<String>(this, Module.LEARNCODE_INDICES);
        learnIndexAdapter.setItemResource(R.layout.wheelpicker_data_text);
        learnIndexAdapter.setItemTextResource(R.id.text);
        learnIndexAdapter.setTextTypeface(AbstractWheelTextAdapter.defaultTextTypeface);
        // Positions index Module.LEARNCODE_INDICES.
        mViewHolder.learnIndexPicker.setViewAdapter(learnIndexAdapter);
        mViewHolder.learnIndexPicker.setVisibleItems(4);

        //load data
        populateViewsWithData(mModule, mDevice);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_module_details, menu);
        // A custom button is set as the action view, so its own click listener calls pressedSave;
        // a normal selection of the item reaches the same method through onOptionsItemSelected.
        Button btn = (Button) getLayoutInflater().inflate(R.layout.actionbar_button, null);
        btn.setId(R.id.action_save);
        btn.setText(R.string.ic_ok);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pressedSave();
            }
        });
        // The button id matches the menu item id, so both paths refer to the same save action.
        menu.findItem(R.id.action_save).setActionView(btn);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Balances Realm.getDefaultInstance from onCreate.
        mRealm.close();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // handle save action
        if (id == R.id.action_save) {
            this.pressedSave();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    //
    // Application specific methods
    //
    public void pressedSave() {
        // save module
        saveModule();
        // Once saveModule has run, mModule is a managed record in both modes, so its timers and id
        // below can be read from Realm.
        Log.v(TAG, "saved module " + mModule.getTimers());
        // if the module got timers attached, we have to sync the timers.
        Timer[] timers = mModule.getTimers().toArray(new Timer[0]);
        // A sync is requested only when the module has at least one timer.
        if (timers.length > 0) AutoSyncTask.request(this);
        // if widget are referencing the module, they have to be updated
        int[] appWidgetIds = Widget.getWidgetIdsForModuleId(mRealm, mModule.getId());
        // Only the widgets that show this module get the update broadcast; if there are none, no
        // broadcast is sent.
        if (appWidgetIds.length > 0) {
            Intent updateIntent = SwitchWidgetProvider.createUpdateBroadcast(this, appWidgetIds);
            sendBroadcast(updateIntent);
        }
        // exit
        this.finish();
    }

    //
    // Module Management
    //

    private void loadNewModule() {
        // set default data in module
        mModule = new Module();
        // Label starts empty; the default device comes next.
        mModule.setLabel("");
        // The default device is the first one in gallery order, because the query uses the same
        // sort as mDeviceList.
        mDevice = mRealm.where(Device.class).findAllSorted("form", true, "name", true).first();
        // If the device supports the code wheel, that type is chosen, even when it also supports
        // learn code.
        if (mDevice.getCapCodewheel()) {
            mModule.setCodeType(Module.TYPE_CODEWHEEL);
        } else {
            mModule.setCodeType(Module.TYPE_LEARNCODE);
        }
        // The wheel and learn values default to the first entry of each array, so every picker
        // starts at position 0.
        mModule.setWheelLetter(Module.CODEWHEEL_LETTERS[0]);
        mModule.setWheelNumber(Module.CODEWHEEL_NUMBERS[0]);
        mModule.setLearnIndex(Module.LEARNCODE_INDICES[0]);
        // The dim level is set only here; copyViewDataToModule never writes it.
        mModule.setDimLevel(0.5f);
    }

    private void loadModuleWithId(String moduleId) {
        Log.v(TAG, "TRYING TO LOAD module with id " + moduleId);
        // Looks up the stored module by its id field and keeps the managed record.
        mModule = mRealm.where(Module.class).equalTo("id", moduleId).findFirst();
        // The module's stored device drives the initial selection.
        mDevice = mModule.getDevice();
    }

    /**
     * Order matters here. Setting the device first may force a code type through setWheelEnabled
     * and setLearnEnabled, and the call to setSelectedCodeType below then restores the type the
     * module has stored.
     */
    private void populateViewsWithData(Module module, Device device) {
        // set name
        mViewHolder.label.setText(module.getLabel());
        // set device
        mViewHolder.setSelectedDevice(device);
        // set features based on device
        mViewHolder.setWheelEnabled(device.getCapCodewheel());
        mViewHolder.setLearnEnabled(device.getCapLearncode());
        // configuration
        mViewHolder.setSelectedCodeType(module.getCodeType());
        mViewHolder.setWheelLetter(module.getWheelLetter());
        mViewHolder.setWheelNumber(module.getWheelNumber());
        mViewHolder.setLearnIndex(module.getLearnIndex());
    }

    /**
     * Must run inside an open write transaction, because the target may be a managed Realm object.
     * Each value comes from the current view state; the dim level is left as it is.
     */
    private void copyViewDataToModule(Module target) {
        target.setLabel(mViewHolder.label.getText().toString());
        target.setDevice(mViewHolder.getSelectedDevice());
        target.setCodeType(mViewHolder.getSelectedCodeType());
        target.setWheelLetter(mViewHolder.getWheelLetter());
        target.setWheelNumber(mViewHolder.getWheelNumber());
        target.setLearnIndex(mViewHolder.getLearnIndex());
    }

    /**
     * Both branches wrap their writes in one transaction. An add creates a new record, attaches it
     * to the all group and, if different, to the active group, fills it from the views and then
     * points mModule at it. An edit writes the views straight into the stored module.
     */
    public void saveModule() {
        if (mAction == ACTION_ADD) {
            mRealm.beginTransaction();
            Module module = Module.createInRealm(mRealm, this);
            Log.v(TAG, "timers1 = " + module.getTimers());

            // The group lookups and attachments run inside the same transaction as the creation,
            // so they are committed together.
            Group allGroup = Group.getAllGroup(mRealm);
            Group activeGroup = Group.getActiveGroup(mRealm);
            Group.attachModule(allGroup, module, mRealm);
            Log.v(TAG, "timers2 = " + module.getTimers());
            // Ids are compared so the module is not attached twice when the active group is the
            // all group itself.
            if (!allGroup.getId().equals(activeGroup.getId())) {
                Group.attachModule(activeGroup, module, mRealm);
                Log.v(TAG, "timers3 = " + module.getTimers());
            }

            copyViewDataToModule(module);
            Log.v(TAG, "timer4 = " + module.getTimers());
            mRealm.commitTransaction();
            // The detached default object is dropped here; from now on pressedSave reads the
            // managed record.
            mModule = module;
        } else if (mAction == ACTION_EDIT) {
            mRealm.beginTransaction();
            copyViewDataToModule(mModule);
            mRealm.commitTransaction();
        }
    }

    //
    // View events
    //

    protected AdapterView.OnItemSelectedListener onDeviceSelect =
            new AdapterView.OnItemSelectedListener() {

                // Starts at 0, so a selection event for position 0 is skipped; the first device's
                // label and sections already come from populateViewsWithData. For example,
                // scrolling to position 2 sets previous to 2 and updates the views, and a later
                // event for 2 does nothing.
                int previous = 0;

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                    // Only a real change of position updates the views.
                    if (previous != pos) {
                        previous = pos;
                        // set device
                        mViewHolder.setSelectedDevice(mDeviceList.get(pos));
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    // we should probably show an error
                    mViewHolder.deviceLabel.setText(R.string.no_device_picked);
                }
            };

    /**
     * Selects the code wheel type, which also switches the radios, the enabled pickers and the
     * section alpha.
     */
    public void selectedWheel(View view) {
        mViewHolder.setSelectedCodeType(Module.TYPE_CODEWHEEL);
    }

    /**
     * Selects the learn code type in the same way.
     */
    public void selectedLearn(View view) {
        mViewHolder.setSelectedCodeType(Module.TYPE_LEARNCODE);
    }

    //
    // Inner classes
    //

    private class ViewHolder {
        private EditText label;
        private TextView deviceLabel;
        private Gallery devicePicker;
        private View wheelContainer;
        private RadioButton wheelRadio;
        private AbstractWheel wheelLetterPicker;
        private AbstractWheel wheelNumberPicker;
        private View learnContainer;
        private RadioButton learnRadio;
        private AbstractWheel learnIndexPicker;

        /**
         * Alpha of the section whose code type is chosen.
         */
        private final float ALPHA_ACTIVE = 1.0f;
        /**
         * Alpha that dims the section that is not chosen.
         */
        private final float ALPHA_INACTIVE = 0.3f;

        // Device
        private Device getSelectedDevice() {
            // The gallery position indexes mDeviceList directly, based on the order shared with
            // the adapter images.
            return mDeviceList.get(devicePicker.getSelectedItemPosition());
        }

        /**
         * Updates the label, moves the gallery to the device and enables only the sections the
         * device supports.
         */
        private void setSelectedDevice(Device device) {
            // set label
            deviceLabel.setText(device.getName());

            // set picker position
            for (int j = 0; j < mDeviceList.size(); j++) {
                // Devices are matched by key rather than by object identity, since the device may
                // be a different instance from the one in mDeviceList. If no key matches, the
                // gallery keeps its current position.
                if (mDeviceList.get(j).getKey().equals(device.getKey())) {
                    devicePicker.setSelection(j);
                    break;
                }
            }

            // This may force a code type; when a device supports neither, the learn check runs
            // last and leaves the code wheel selected.
            this.setWheelEnabled(device.getCapCodewheel());
            this.setLearnEnabled(device.getCapLearncode());
        }

        // Wheel
        private void setWheelEnabled(boolean enabled) {
            // Switching the type away first keeps the radio selection off a hidden section.
            if (!enabled) this.setSelectedCodeType(Module.TYPE_LEARNCODE);
            if (enabled) {
                // INVISIBLE keeps the section's layout space, so the other views do not shift.
                wheelContainer.setVisibility(View.VISIBLE);
            } else {
                wheelContainer.setVisibility(View.INVISIBLE);
            }
        }

        private void setLearnEnabled(boolean enabled) {
            // Mirror of setWheelEnabled: when learn code is not supported, the code wheel type is
            // forced.
            if (!enabled) this.setSelectedCodeType(Module.TYPE_CODEWHEEL);
            if (enabled) {
                learnContainer.setVisibility(View.VISIBLE);
            } else {
                learnContainer.setVisibility(View.INVISIBLE);
            }
        }

        // 1 = code wheel, 2 = learn code
        private int getSelectedCodeType() {
            // Only the wheel radio is checked; in every other case the type is learn code.
            if (wheelRadio.isChecked()) {
                return Module.TYPE_CODEWHEEL;
            } else {
                return Module.TYPE_LEARNCODE;
            }
        }

        /**
         * Always updates both radios, both picker groups and both alphas, so exactly one type is
         * active. Any value other than the two known types throws.
         */
        private void setSelectedCodeType(int type) {
            switch (type) {
                case Module.TYPE_CODEWHEEL:
                    //toggle buttons
                    wheelRadio.setChecked(true);
                    wheelLetterPicker.setEnabled(true);
                    wheelNumberPicker.setEnabled(true);
                    wheelContainer.setAlpha(ALPHA_ACTIVE);
                    learnRadio.setChecked(false);
                    learnIndexPicker.setEnabled(false);
                    learnContainer.setAlpha(ALPHA_INACTIVE);
                    break;
                case Module.TYPE_LEARNCODE:
                    //toggle buttons
                    wheelRadio.setChecked(false);
                    wheelLetterPicker.setEnabled(false);
                    wheelNumberPicker.setEnabled(false);
                    wheelContainer.setAlpha(ALPHA_INACTIVE);
                    learnRadio.setChecked(true);
                    learnIndexPicker.setEnabled(true);
                    learnContainer.setAlpha(ALPHA_ACTIVE);
                    break;
                default:
                    throw new RuntimeException("Invalid codetype selected " + type);
            }
        }

        private String getWheelLetter() {
            // The wheel position is used as an index into the letters array.
            int pos = wheelLetterPicker.getCurrentItem();
            return Module.CODEWHEEL_LETTERS[pos];
        }

        private void setWheelLetter(String letter) {
            // Reverse lookup: the letter's position in the array becomes the wheel position.
            int pos = Arrays.asList(Module.CODEWHEEL_LETTERS).indexOf(letter);
            wheelLetterPicker.setCurrentItem(pos);
        }

        private String getWheelNumber() {
            int pos = wheelNumberPicker.getCurrentItem();
            return Module.CODEWHEEL_NUMBERS[pos];
        }

        private void setWheelNumber(String number) {
            // Same reverse lookup, over the numbers array.
            int pos = Arrays.asList(Module.CODEWHEEL_NUMBERS).indexOf(number);
            wheelNumberPicker.setCurrentItem(pos);
        }

        // Learn
        private String getLearnIndex() {
            int pos = learnIndexPicker.getCurrentItem();
            return Module.LEARNCODE_INDICES[pos];
        }

        private void setLearnIndex(String index) {
            // Same reverse lookup, over the learn index array.
            int pos = Arrays.asList(Module.LEARNCODE_INDICES).indexOf(index);
            learnIndexPicker.setCurrentItem(pos);
        }
    }

    /**
     * Shows one framed image per device in the gallery; position i matches mDeviceList.get(i).
     */
    public class DeviceGalleryAdapter extends BaseAdapter {
        private Context mContext;
        private Resources mResources;
        private Image[] mImages;


        public DeviceGalleryAdapter(Context c, Image[] deviceImages) {
            mContext = c;
            mResources = c.getResources();
            // The array is kept as given; both the count and the items come from it.
            mImages = deviceImages;
        }

        public int getCount() {
            return this.mImages.length;
        }

        public Image getItem(int position) {
            return this.mImages[position];
        }

        public long getItemId(int position) {
            // The id is the hash of the image's id string, so two different images could share an
            // id.
            return this.mImages[position].getId().hashCode();
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            // obtain picker size and paddings
            getResources().getDimension(R.dimen.module_image_max_size);
            // The size is in dp; applyDimension multiplies it by the display density, so on a
            // density of 2.0 it becomes 210 px.
            float size = 105.0f;
            int pickerSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    size, mResources.getDisplayMetrics());
            // The side padding of 14 dp becomes 28 px at density 2.0; the top padding of 10 dp
            // becomes 20 px.
            int paddingLeft =
                    (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14, mResources.getDisplayMetrics());
            int paddingRight =
                    (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14, mResources.getDisplayMetrics());
            int paddingTop =
                    (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, mResources.getDisplayMetrics());
            // create views
            View view = null;
            ImageView image = null;
            //check the container
            if (convertView == null) {
                RelativeLayout layout = new RelativeLayout(mContext);
                layout.setPadding(paddingLeft, paddingTop, paddingRight, 0);
                image = new ImageView(mContext);
                image.setId(android.R.id.icon);
                // attach image
                image.setBackgroundDrawable(mResources.getDrawable(R.drawable.device_bg_select));
                layout.addView(image);
                view = layout;
            } else { //reuse the old layout
                view = convertView;
                image = (ImageView) view.findViewById(android.R.id.icon);
            }
            // set content onto image
            // refresh image values
            LayerDrawable buttonView;

            // Dimmable devices get a different layered background; the lookup goes through
            // mDeviceList, which relies on the shared ordering with mImages.
            if (mDeviceList.get(pos).getCapDimmable()) buttonView = (LayerDrawable)
                    getResources().getDrawable(R.drawable.device_dimmable);
            else
                buttonView = (LayerDrawable)
                        getResources().getDrawable(R.drawable.device_normal);

            // mutate gives this drawable its own state, so replacing a layer does not change other
            // drawables loaded from the same resource.
            buttonView.mutate();
            // Puts the device's image into the module_icon layer of the background.
            buttonView.setDrawableByLayerId(R.id.module_icon, this.getItem(pos).getDrawable());

            // finalize the image
            image.setImageDrawable(buttonView);
            // The image is a fixed square of pickerSize pixels on each side, and FIT_XY stretches
            // the drawable to fill it.
            image.setLayoutParams(new RelativeLayout.LayoutParams(pickerSize, pickerSize));
            image.setScaleType(ImageView.ScaleType.FIT_XY);
            return view;
        }
    }

}
