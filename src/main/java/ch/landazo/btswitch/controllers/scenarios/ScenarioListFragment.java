/*
 * Shows every stored scenario from Realm in a list ordered by descending position and lets the
 * user rename, edit, delete, reorder by drag and run each one, or give it an image. The single
 * Realm instance opened in onCreate serves every query and write transaction until onDestroy
 * closes it. Setting an image takes two activity results in turn: the system picker's result
 * starts a square crop, and the crop's result is stored as the scenario's Image, with
 * mScenarioForImagePicker carrying the target across both and across recreation. Running a
 * scenario turns it into Bluetooth commands sent by a SendTask, with a LoadToast showing progress
 * and isBusySending stopping a second run until the first finishes.
 */
package ch.landazo.btswitch.controllers.scenarios;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import ch.landazo.btswitch.R;
import ch.landazo.btswitch.controllers.FragmentLifecycle;
import ch.landazo.btswitch.models.image.Image;
import ch.landazo.btswitch.models.scenarios.Scenario;
import ch.landazo.btswitch.models.settings.Settings;
import ch.landazo.btswitch.services.bt.BTGateway;
import ch.landazo.btswitch.services.bt.Command;
import ch.landazo.btswitch.services.bt.SendTask;
import ch.landazo.btswitch.views.Styler;

import com.android.camera.CropImageIntentBuilder;
import com.mobeta.android.dslv.DragSortListView;

import io.realm.Realm;
import io.realm.RealmBaseAdapter;
import io.realm.RealmResults;

import java.io.File;
import java.io.IOException;

import net.steamcrafted.loadtoast.LoadToast;

public class ScenarioListFragment extends Fragment implements FragmentLifecycle, AdapterView.OnItemClickListener {
    /**
     * Context menu item ids; onContextItemSelected switches on these, and the two request codes
     * below tell onActivityResult which of its two steps a result belongs to.
     */
    private static final int ACTION_RENAME = 30701;
    private static final int ACTION_EDIT = 30702;
    private static final int ACTION_DELETE = 30703;
    private static final int ACTION_SET_IMAGE = 30704;
    private static final int ACTION_REMOVE_IMAGE = 30705;
    private static final int RESULT_IMAGE_PICK = 30711;
    private static final int RESULT_IMAGE_CROP = 30712;
    /**
     * Bundle key holding the id of the scenario awaiting an image, so the target survives
     * recreation between the pick and the crop.
     */
    private static final String STATE_SCENARIO_FOR_IMAGE_PICKER = "scenarioForImagePicker";
    public static final String TAG = "ScenarioList";
    private AbsListView mListView;

    private Realm mRealm;
    private ScenarioAdapter mAdapter;

    /**
     * Target of the image flow: set by requestImagePickForScenario, read when the crop result
     * arrives, and restored by id in onCreate.
     */
    private Scenario mScenarioForImagePicker;

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment ScenarioListFragment.
     */
    public static ScenarioListFragment newInstance() {
        // Arguments are an empty Bundle; the fragment takes no parameters.
        ScenarioListFragment fragment = new ScenarioListFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Opened once per fragment and closed in onDestroy; the adapter's results, every
        // transaction and each Scenario.getById lookup in this class depend on it staying open.
        mRealm = Realm.getDefaultInstance();
        // Looks the scenario up again by its saved id, because a Realm object itself cannot be
        // kept in the Bundle.
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_SCENARIO_FOR_IMAGE_PICKER)) {
            mScenarioForImagePicker = Scenario.getById(savedInstanceState.getString(STATE_SCENARIO_FOR_IMAGE_PICKER), mRealm);
        }

        // Highest position first; list index 0 is the scenario with the largest position, which
        // drop relies on when it maps indices to items.
        RealmResults<Scenario> scenarios = mRealm.where(Scenario.class).findAllSorted("position", RealmResults.SORT_ORDER_DESCENDING);
        // The adapter is built before any view exists so that onCreateView only has to attach it.
        mAdapter = new ScenarioAdapter(getActivity(), scenarios, true);
    }

    /**
     * Runs the same sorted query again and hands the new results to the adapter; called after a
     * delete and on resume.
     */
    public void reloadScenarioList() {
        RealmResults<Scenario> list = mRealm.where(Scenario.class).findAllSorted("position", RealmResults.SORT_ORDER_DESCENDING);
        mAdapter.updateRealmResults(list);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_scenario, container, false);
        // Typed as AbsListView so the layout may supply any list; drag reordering is wired up only
        // when the layout uses a DragSortListView.
        mListView = (AbsListView) view.findViewById(android.R.id.list);

        mListView.setAdapter(mAdapter);
        // The list shows this view in its place whenever the adapter has no items.
        mListView.setEmptyView(view.findViewById(android.R.id.empty));
        mListView.setOnItemClickListener(this);

        if(mListView instanceof DragSortListView) {
            DragSortListView dslv = (DragSortListView) mListView;
            // The adapter itself receives drop callbacks and rewrites the positions.
            dslv.setDropListener(mAdapter);
        }
        return view;
    }

    @Override
    public void onResumeFragment() {
        // Refreshes the results and registers the list for long-press menus; onPauseFragment
        // unregisters it, so the context menu only works between these two calls.
        reloadScenarioList();
        Log.v(TAG, "registering for context: " + mListView);
        registerForContextMenu(mListView);
        reloadScenarioList();
    }

    @Override
    public void onPauseFragment() {
        Log.v(TAG, "unregistering for context: " + mListView);
        unregisterForContextMenu(mListView);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        Log.v(TAG, "Context menu treat");
        // Only the list gets this menu; info.position indexes the adapter in its current sort
        // order.
        if(v.getId() == android.R.id.list) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            Scenario scenario = mAdapter.getItem(info.position);

            menu.setHeaderTitle(scenario.getName());
            // The visible title is the resource string passed through Styler's iconify, while the
            // condensed title keeps the plain resource text.
            menu.add(Menu.NONE, ACTION_RENAME, Menu.NONE, Styler.fromResource(getActivity(), R.string.action_rename_ic).iconify().get()).setTitleCondensed(getResources().getString(R.string.action_rename_ic));
            menu.add(Menu.NONE, ACTION_EDIT, Menu.NONE, Styler.fromResource(getActivity(), R.string.action_edit_ic).iconify().get()).setTitleCondensed(getResources().getString(R.string.action_edit_ic));
            // Set-image and remove-image are mutually exclusive: exactly one of the two is
            // offered, depending on whether the scenario already has an image.
            if(scenario.getImage() == null) {
                menu.add(Menu.NONE, ACTION_SET_IMAGE, Menu.NONE, Styler.fromResource(getActivity(), R.string.action_change_image_ic).iconify().get()).setTitleCondensed(getResources().getString(R.string.action_change_image_ic));
            } else {
                // Destructive actions (remove image, delete) get a red span.
                menu.add(Menu.NONE, ACTION_REMOVE_IMAGE, Menu.NONE, Styler.fromResource(getActivity(), R.string.action_remove_image_ic).iconify(new ForegroundColorSpan(Color.RED)).get()).setTitleCondensed(getResources().getString(R.string.action_remove_image_ic));
            }
            menu.add(Menu.NONE, ACTION_DELETE, Menu.NONE, Styler.fromResource(getActivity(), R.string.action_delete_ic).iconify(new ForegroundColorSpan(Color.RED)).get()).setTitleCondensed(getResources().getString(R.string.action_delete_ic));
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Carries the adapter position of the row that was long-pressed.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // Handled ids return true to consume the selection; any other id falls through to the
        // superclass.
        switch(item.getItemId()) {
            case ACTION_RENAME:
                // The name comes back to the host activity, the dialog's listener.
                ScenarioNameEditDialogFragment.newInstance(mAdapter.getItem(info.position).getId()).show(getFragmentManager(), "ScenarioNameEditDialog");
                return true;
            case ACTION_EDIT:
                Log.v(TAG, "EDITING SCENARIO");
                Scenario scenario = mAdapter.getItem(info.position);
                startEditScenarioActivity(scenario);
                return true;
            case ACTION_DELETE:
                scenario = mAdapter.getItem(info.position);
                // Deletion must happen inside a write transaction; the list is then queried again
                // so the deleted row disappears.
                mRealm.beginTransaction();
                Scenario.removeFromRealm(scenario);
                mRealm.commitTransaction();

                reloadScenarioList();
                return true;
            case ACTION_SET_IMAGE:
                requestImagePickForScenario(mAdapter.getItem(info.position));
                return true;
            case ACTION_REMOVE_IMAGE:
                scenario = mAdapter.getItem(info.position);

                // The Image object is deleted and the link cleared in one transaction, so the
                // scenario never points at a removed image.
                mRealm.beginTransaction();
                Image image = scenario.getImage();
                if(image != null) {
                    Image.removeFromRealm(image);
                }
                scenario.setImage(null);
                mRealm.commitTransaction();
                return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pick and crop screens may outlive this fragment (rotation, process death). A target
        // deleted since then (by the user or a restore) is not kept.
        if (mScenarioForImagePicker != null && mScenarioForImagePicker.isValid()) {
            outState.putString(STATE_SCENARIO_FOR_IMAGE_PICKER, mScenarioForImagePicker.getId());
        }
    }

    /**
     * Remembers the target first, then opens the system content chooser for any image type; its
     * result comes back through onActivityResult under RESULT_IMAGE_PICK.
     */
    public void requestImagePickForScenario(Scenario scenario) {
        mScenarioForImagePicker = scenario;
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, RESULT_IMAGE_PICK);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Step one: a successful pick starts the crop. A cancelled result or an unknown request
        // code goes to the superclass.
        if (requestCode == RESULT_IMAGE_PICK && resultCode == Activity.RESULT_OK) {
            Uri in = data.getData();
            Uri out;
            File file;
            try {
                // Temporary file that the crop screen writes into; if it cannot be created, the
                // IOException is rethrown unchecked.
                file = File.createTempFile("img", null);
                out = Uri.fromFile(file);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            Log.v(TAG, "can write? " + file.canWrite());
            int w, h;
            // Width and height both come from one dimension resource, and with the 1:1 aspect
            // ratio the crop output is square.
            h = w = getResources().getDimensionPixelSize(R.dimen.module_image_max_size);
            CropImageIntentBuilder builder = new CropImageIntentBuilder(1, 1, w, h, out);
            builder.setSourceImage(in);
            builder.setOutlineColor(getResources().getColor(R.color.HoloLightBlue));
            startActivityForResult(builder.getIntent(getActivity()), RESULT_IMAGE_CROP);
        } else if (requestCode == RESULT_IMAGE_CROP && resultCode == Activity.RESULT_OK) {
            // Step two: the cropped file's location is read from the action string of the returned
            // intent and parsed as a Uri whose path is then used as a file path.
            Uri tmp = Uri.parse(data.getAction());
            if(tmp != null) {
                // An existing Image has its bitmap replaced in place, so the scenario keeps the
                // same Image link; otherwise a new Image is created and attached.
                mRealm.beginTransaction();
                Image image = mScenarioForImagePicker.getImage();
                if(image == null) {
                    image = Image.createFromPath(mRealm, tmp.getPath(), true, Image.Type.TypeModule);
                    mScenarioForImagePicker.setImage(image);
                } else {
                    Image.replaceBitmapFromPath(image, tmp.getPath(), true, Image.Type.TypeModule);
                }
                mRealm.commitTransaction();

                // The temporary crop file is deleted once the Image has been built from its path.
                File file = new File(tmp.getPath());
                file.delete();
            } else {
                Log.v(TAG, "sorry was null..");
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void startEditScenarioActivity(Scenario scenario) {
        // Only the scenario id travels in the intent, as the extra "scenarioId".
        Intent intent = new Intent(getActivity(), ScenarioDetailsActivity.class);
        intent.putExtra("scenarioId", scenario.getId());
        startActivity(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closing happens after super.onDestroy, so nothing in this fragment may touch mRealm or
        // the adapter's Realm results afterwards.
        mRealm.close();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A plain tap opens the same editor as the Edit menu item.
        startEditScenarioActivity(mAdapter.getItem(position));
    }

    /**
     * Caches one row's child views and is stored as the row's tag, so recycled rows skip the
     * findViewById lookups.
     */
    public class ViewHolder {
        View root;
        ImageView image;
        TextView name;
        TextView presetCount;
        Button runBtn;

        final static int COLOR_HAS_NAME = Color.BLACK;
        final static int COLOR_NO_NAME = Color.GRAY;

        ViewHolder(View root) {
            this.root = root;
            image = (ImageView) root.findViewById(R.id.image);
            name = (TextView) root.findViewById(R.id.name);
            presetCount = (TextView) root.findViewById(R.id.count);
            runBtn = (Button) root.findViewById(R.id.action_run);
        }

        /**
         * The image view is optional in the row layout; INVISIBLE rather than GONE keeps its space
         * so rows with and without an image line up.
         */
        void displayScenario(Scenario scenario) {
            if(image != null) {
                if (scenario.getImage() == null) {
                    image.setVisibility(View.INVISIBLE);
                } else {
                    image.setImageDrawable(scenario.getImage().getDrawable());
                    image.setVisibility(View.VISIBLE);
                }
            }

            // A null or empty name shows a gray placeholder text; a real name is drawn in black.
            if(scenario.getName() == null || scenario.getName().length() == 0) {
                name.setText(R.string.scenario_no_name);
                name.setTextColor(COLOR_NO_NAME);
            } else {
                name.setText(scenario.getName());
                name.setTextColor(COLOR_HAS_NAME);
            }

            // The run button is enabled only when the scenario has at least one preset and a
            // non-zero action count, the same condition runScenario checks before sending.
            if(scenario.getPresets().size() == 0) {
                presetCount.setText(R.string.scenario_no_presets);
                runBtn.setEnabled(false);
            } else {
                presetCount.setText(String.valueOf(scenario.getPresets().size()));
                if(scenario.getActionCount() == 0) {
                    runBtn.setEnabled(false);
                } else {
                    runBtn.setEnabled(true);
                }
            }
        }
    }

    /**
     * Realm-backed adapter that also acts as the DragSortListView drop listener.
     */
    private class ScenarioAdapter extends RealmBaseAdapter<Scenario> implements DragSortListView.DropListener {

        public ScenarioAdapter(Context context, RealmResults<Scenario> realmResults, boolean automaticUpdate) {
            super(context, realmResults, automaticUpdate);
        }

        /**
         * Exposes the inherited results so drop can re-sort them after a commit.
         */
        public RealmResults<Scenario> getRealmResults() {
            return realmResults;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder vh;
            // A new row is inflated only when there is no recycled view to reuse.
            if(convertView == null) {
                convertView = inflater.inflate(R.layout.scenario_list_item, parent, false);
                vh = new ViewHolder(convertView);
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }

            vh.displayScenario(getItem(position));
            // The listener is set again on every bind because a recycled row may have shown
            // another position; the item is looked up by position at click time.
            vh.runBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.v(TAG, "running scenario " + getItem(position).getName());
                    runScenario(getItem(position).getId());
                }
            });
            return convertView;
        }

        /**
         * This listener is called when a view is dragged and dropped in the list.
         * @param from The initial position of the view.
         * @param to The new position of the view.
         *
         * Every item in between from and to (inclusive) receives a new position.
         */
        @Override
        public void drop(int from, int to) {
            // Dropping an item in its own slot changes nothing, so no transaction is opened.
            if(from == to) { return; }

            int d = (int) Math.signum(to - from); // d is 1 if to > from and -1 else
            mRealm.beginTransaction();
            // Walks one step at a time from "from" toward "to" and swaps the dragged item's position
            // with that of each item it passes, so it moves step by step while the others shift one
            // slot back. Example: from=1, to=3 swaps it with the items at 2 and 3 (the results keep
            // their order until the commit). The set of position values never changes, only which
            // scenario holds each value.
            Scenario fromObj = mAdapter.getItem(from);
            for(int i = from; i != to; i += d) {
                Scenario toObj = mAdapter.getItem(i + d);

                int swap = fromObj.getPosition();
                fromObj.setPosition(toObj.getPosition());
                toObj.setPosition(swap);
            }
            mRealm.commitTransaction();
            // After the commit the results are re-sorted by position, so list indices match the
            // new positions again.
            getRealmResults().sort("position", RealmResults.SORT_ORDER_DESCENDING);
        }
    }

    /**
     * Looks the scenario up by id, refuses to run it when it has no presets or no actions or when
     * a run is already in progress, then builds the command strings from the scenario and the
     * learncode password stored in Settings.
     */
    public void runScenario(String scenarioId) {
        Scenario scenario = Scenario.getById(scenarioId, mRealm);
        if(scenario.getPresets().size() == 0 || scenario.getActionCount() == 0) { Log.v(TAG, "Not running because no presets"); return; }

        // isBusySending is set here and cleared only in onFinish, so taps made while a run is in
        // progress are ignored.
        if(isBusySending) { return; }

        isBusySending = true;

        Settings settings = Settings.getInstance(mRealm);
        String learncodePassword = settings.getLearncodePassword();

        String[] commands = Command.commandsFromScenario(scenario, learncodePassword);

        // The handler's callbacks drive a LoadToast: created in onPreExecute, updated in
        // onProgress and closed in onFinish.
        SendTask sendTask = new SendTask().setCommands(commands).setForceSendDelay(true).setSendTaskInteractionHandler(new SendTask.SendTaskInteractionHandler() {
            private LoadToast mLoadToast;
            private String mNthStr;

            @Override
            public void onPreExecute(SendTask sendTask) {
                mLoadToast = new LoadToast(getActivity()).setTranslationY(100).setText(getString(R.string.scenario_run_init)).show();
                mNthStr = getResources().getString(R.string.scenario_run_nth);
                // ":totalCount" is filled in once with the command count and ":nth" per command;
                // with 3 commands, the second one fills in nth 2 and total 3.
                mNthStr = mNthStr.replace(":totalCount", String.valueOf(sendTask.getCommands().length));
            }

            @Override
            public void onProgress(SendTask sendTask, SendTask.Progress progress) {
                // Only the WillSend phase updates the text; commandIndex starts at 0, hence the
                // +1.
                if (progress.phase == SendTask.Phase.WillSend) {
                    String message = mNthStr.replace(":nth", String.valueOf(progress.commandIndex + 1));
                    mLoadToast.setText(message);
                }
            }

            @Override
            public void onFinish(SendTask sendTask, boolean success, BTGateway.BTGatewayException result) {
                if(success) {
                    mLoadToast.success();
                } else {
                    // The toast is checked for null only on this failure path.
                    if(mLoadToast != null) {
                        mLoadToast.error();
                    }

                    int resId;
                    // Maps each known Bluetooth failure type to its message; any other exception,
                    // or a null result, falls back to the generic error.
                    if(result instanceof BTGateway.BluetoothNotEnabledException) {
                        resId = R.string.bluetooth_error_not_enabled;
                    } else if(result instanceof BTGateway.NoConnectionException) {
                        resId = R.string.bluetooth_error_no_connection;
                    } else if(result instanceof BTGateway.BTDeviceNotPairedException) {
                        resId = R.string.bluetooth_error_not_paired;
                    } else {
                        resId = R.string.error_message_unknown;
                    }

                    // The error dialog is shown only while the fragment is still attached to an
                    // activity.
                    Activity activity = getActivity();
                    if(activity != null) {
                        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                                .setTitle(R.string.error_title)
                                .setMessage(resId)
                                .setPositiveButton(android.R.string.ok, null)
                                .create();
                        dialog.show();
                    }
                }
                // The busy flag is cleared on success and failure alike, which lets the next run
                // start.
                isBusySending = false;
            }
        });

        sendTask.executeAfterValidation();
    }

    private boolean isBusySending = false;
}
