/*
 * Shows the modules of the active group as a list built from group-to-module link rows, ordered by
 * a stored position, and turns each row's buttons and dim bar into Bluetooth commands. The
 * fragment opens a Realm in onCreate and closes it in onDestroy. Every write here runs in a
 * transaction on that one instance, which the adapter, the row listeners and the context-menu
 * actions all share. Switching groups swaps the adapter's results in reloadModuleList instead of
 * building a new adapter. A long press opens a menu to edit, relabel, set or remove an image, or
 * delete; setting an image chains a pick result into a crop result.
 */
package ch.landazo.btswitch.controllers.modules;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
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
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import ch.landazo.btswitch.MyApp;
import ch.landazo.btswitch.R;
import ch.landazo.btswitch.addons.widgets.SwitchWidgetProvider;
import ch.landazo.btswitch.controllers.FragmentLifecycle;
import ch.landazo.btswitch.controllers.groups.GroupListFragment;
import ch.landazo.btswitch.controllers.timers.AutoSyncTask;
import ch.landazo.btswitch.models.groups.Group;
import ch.landazo.btswitch.models.groups.Group2Module;
import ch.landazo.btswitch.models.image.Image;
import ch.landazo.btswitch.models.module.Module;
import ch.landazo.btswitch.models.settings.Settings;
import ch.landazo.btswitch.models.timer.Timer;
import ch.landazo.btswitch.models.widgets.Widget;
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

/**
 * The host activity must implement OnModulesListListener. The label and delete dialogs report back
 * through the two dialog listener interfaces implemented here.
 */
public class ModuleListFragment extends Fragment implements
    FragmentLifecycle, GroupListFragment.OnGroupListListener,
    ModuleDeleteDialogFragment.OnConfirmDeleteModuleListener,
    ModuleLabelPickerDialogFragment.OnModuleLabelPickerListener {

  public static final String TAG = "ModuleListFragment";
  /**
   * Context-menu item ids that onContextItemSelected switches on; any other id is passed to the
   * superclass.
   */
  private static final int ACTION_EDIT = 30301;
  private static final int ACTION_CHANGE_LABELS = 30302;
  private static final int ACTION_SET_IMAGE = 30303;
  private static final int ACTION_REMOVE_IMAGE = 30304;
  private static final int ACTION_DELETE = 30305;
  /**
   * Request codes for startActivityForResult: a pick result starts a crop request, and a crop
   * result stores the image.
   */
  private static final int RESULT_IMAGE_PICK = 30310;
  private static final int RESULT_IMAGE_CROP = 30311;
  /**
   * Bundle key for the id of the module waiting for an image, so the crop result can still reach
   * it after the fragment is recreated.
   */
  private static final String STATE_MODULE_FOR_IMAGE_PICK_REQUEST = "moduleForImagePickRequest";

  // dependencies
  private ModuleAdapter mAdapter;
  /**
   * Set in onAttach and cleared in onDetach, so it is null while detached.
   */
  private OnModulesListListener mListener;
  /**
   * Opened in onCreate and closed in onDestroy; every Realm read and write in this fragment, its
   * adapter and its row listeners goes through it.
   */
  private Realm mRealm;

  // set on creation
  private Group mCurrentGroup;

  // view
  private ViewHolder mView;

  /**
   * Holds the fragment's header and list views; it is separate from the adapter's row ViewHolder,
   * which has the same name.
   */
  class ViewHolder {
    View root;
    TextView groupName;
    AbsListView list;

    ViewHolder(View root) {
      this.root = root;
      groupName = (TextView) root.findViewById(R.id.groupName);
      // The list may be a plain AbsListView or a DragSortListView, depending on the layout;
      // onCreateView checks which one it got.
      list = (AbsListView) root.findViewById(android.R.id.list);
    }

  }

  // image picker related
  private Module mModuleForImagePickRequest;

  /**
   * Use this factory method to create a new instance of
   * this fragment.
   *
   * @return A new instance of fragment ModuleListFragment.
   */
  public static ModuleListFragment newInstance() {
    // The arguments bundle is empty; no state is passed in.
    ModuleListFragment fragment = new ModuleListFragment();
    Bundle args = new Bundle();
    fragment.setArguments(args);
    return fragment;
  }

  public ModuleListFragment() {
    // Required empty public constructor
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);

    // Fails at attach time if the host does not implement the listener, and rethrows the cast
    // error with the activity's description.
    try {
      mListener = (OnModulesListListener) activity;
    } catch (ClassCastException e) {
      throw new ClassCastException(activity.toString()
          + " must implement OnFragmentInteractionListener");
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mRealm = Realm.getDefaultInstance();
    // Restores the pending image target saved by onSaveInstanceState. Only its id is kept, so it
    // is looked up again in this fragment's new Realm.
    if (savedInstanceState != null && savedInstanceState.containsKey(STATE_MODULE_FOR_IMAGE_PICK_REQUEST)) {
      mModuleForImagePickRequest = Module.getById(savedInstanceState.getString(STATE_MODULE_FOR_IMAGE_PICK_REQUEST), mRealm);
    }

    // Makes sure an active group exists before the next line uses it: if none is flagged active,
    // the All group is marked active in a transaction.
    if (Group.getActiveGroup(mRealm) == null) {
      mRealm.beginTransaction();
      Group.getAllGroup(mRealm).setActiveGroup(true);
      mRealm.commitTransaction();
    }

    final String groupId = Group.getActiveGroup(mRealm).getId();

    // Initial results for the active group's link rows. reloadModuleList runs the same query, and
    // drop re-sorts with the same field and flag, so all three must stay in step.
    RealmResults<Group2Module> moduleList = mRealm.where(Group2Module.class)
        .equalTo("group.id", groupId)
        .findAllSorted("position", false);

    // Built here rather than in onCreateView, so the adapter outlives view recreation. The true
    // flag is RealmBaseAdapter's automatic-update switch.
    mAdapter = new ModuleAdapter(getActivity(), moduleList, true);

  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    // Inflate the layout for this fragment
    View view = inflater.inflate(R.layout.fragment_module, container, false);
    mView = new ViewHolder(view);
    mView.list.setAdapter(mAdapter);
    mView.list.setEmptyView(view.findViewById(android.R.id.empty));

    // Drag-to-reorder is wired only when the layout provides a DragSortListView. Drops go to
    // ModuleAdapter.drop, which rewrites the stored positions.
    if (mView.list instanceof DragSortListView) {
      DragSortListView dslv = (DragSortListView) mView.list;
      dslv.setDropListener(mAdapter);
    }

    return view;
  }

  @Override
  public void onResume() {
    super.onResume();

    Log.v(TAG, "RESUMING ");

    // Runs the same group check as the FragmentLifecycle callback, so a group change made while
    // paused is picked up.
    onResumeFragment();

    // Registered on each resume and unregistered in onPause, so the context menu works only while
    // the fragment is resumed.
    registerForContextMenu(mView.list);
  }

  @Override
  public void onResumeFragment() {
    final Group active = Group.getActiveGroup(mRealm);

    // Reloads only on first resume, when the cached group has been deleted (isValid false), or
    // when a different group is active. The null and isValid checks must come before getId.
    if (mCurrentGroup == null || !mCurrentGroup.isValid() || !mCurrentGroup.getId().equals(active.getId())) {
      mCurrentGroup = active;
      reloadModuleList();
    }

  }

  @Override
  public void onPauseFragment() {
    Log.v(TAG, "PAUSING ");
  }

  @Override
  public void onPause() {
    super.onPause();

    unregisterForContextMenu(mView.list);
  }

  @Override
  public void onDetach() {
    super.onDetach();
    mListener = null;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Closing the Realm invalidates every managed object this fragment holds, including those in
    // the adapter's results.
    mRealm.close();
  }

  /**
   * Needs mCurrentGroup and mView to be set, so it must run after onCreateView and after a group
   * is known. It swaps the results instead of replacing the adapter, so the drop listener set in
   * onCreateView stays bound.
   */
  public void reloadModuleList() {
    if (mCurrentGroup.isAllGroup()) {
      mView.groupName.setText(R.string.group_all_name);
    } else {
      mView.groupName.setText(mCurrentGroup.getName());
    }

    RealmResults<Group2Module> moduleList = mRealm.where(Group2Module.class)
        .equalTo("group.id", mCurrentGroup.getId())
        .findAllSorted("position", false);

    mAdapter.updateRealmResults(moduleList);
  }


  @Override
  public void onPickedGroup(Group group) {
    // ignore this
  }

  @Override
  public void requireTimerSync() {}

  @Override
  public void onWillChangeActiveGroup() {
    // Invalidates the list before the active group changes, so stale rows are not drawn;
    // onChangedActiveGroup then rebuilds them.
    mAdapter.notifyDataSetInvalidated();
  }

  @Override
  public void onChangedActiveGroup() {
    mCurrentGroup = Group.getActiveGroup(mRealm);

    reloadModuleList();
  }


  @Override
  public void onCreateContextMenu(ContextMenu menu, View v,
                                  ContextMenu.ContextMenuInfo menuInfo) {
    // Only the module list gets a menu. The row comes from the adapter position in the menu info.
    if (v.getId() == android.R.id.list) {
      AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

      final Module mod = mAdapter.getItem(info.position).getModule();

      // An empty label leaves the menu with no header.
      if (mod.getLabel().length() != 0) {
        menu.setHeaderTitle(mod.getLabel());
      }

      // Each visible title is a styled string from Styler, while the condensed title keeps the
      // plain resource text.
      menu.add(Menu.NONE, ACTION_EDIT, 0, Styler.fromResource(getActivity(),
          R.string.action_edit_ic)
          .iconify()
          .get())
            .setTitleCondensed(getResources().getString(R.string.action_edit_ic));

      menu.add(Menu.NONE, ACTION_CHANGE_LABELS, 0, Styler.fromResource(getActivity(),
        R.string.action_change_labels_ic)
          .iconify()
          .get())
            .setTitleCondensed(getResources().getString(R.string.action_change_labels_ic));

      // Only one of set image and remove image is added, depending on whether the module already
      // has an image.
      if (mod.getModuleImage() == null) {
        menu.add(Menu.NONE, ACTION_SET_IMAGE, 0, Styler.fromResource(getActivity(),
            R.string.action_change_image_ic)
            .iconify()
            .get())
              .setTitleCondensed(getResources().getString(R.string.action_change_image_ic));
      } else {
        menu.add(Menu.NONE, ACTION_REMOVE_IMAGE, 0, Styler.fromResource(getActivity(),
            R.string.action_remove_image_ic)
            .iconify(new ForegroundColorSpan(0xffff0000))
            .get())
              .setTitleCondensed(getResources().getString(R.string.action_remove_image_ic));
      }

      menu.add(Menu.NONE, ACTION_DELETE, 0, Styler.fromResource(getActivity(),
          R.string.action_delete_ic)
          .iconify(new ForegroundColorSpan(0xffff0000))
          .get())
            .setTitleCondensed(getResources().getString(R.string.action_delete_ic));
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    boolean result;

    // info.position indexes the adapter's current results, as it did when the menu was built.
    final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

    switch (item.getItemId()) {
      case ACTION_EDIT:
        final Module mod = mAdapter.getItem(info.position).getModule();
        final Intent intent = new Intent(getActivity(), ModuleDetailsActivity.class);
        intent.putExtra(ModuleDetailsActivity.EXTRA_ACTION, ModuleDetailsActivity.ACTION_EDIT);
        intent.putExtra(ModuleDetailsActivity.EXTRA_MODULE_ID, mod.getId());
        startActivity(intent);
        result = true;
        break;

      case ACTION_CHANGE_LABELS:
        Module mod2 = mAdapter.getItem(info.position).getModule();

        // Any label picker already showing is removed in the same transaction before the new one
        // is shown. Adding the transaction to the back stack lets Back dismiss the dialog.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("ModuleLabelPicker");

        if (prev != null) {
          ft.remove(prev);
        }
        ft.addToBackStack(null);

        // Create and show the dialog.
        final ModuleLabelPickerDialogFragment newFragment = ModuleLabelPickerDialogFragment.newInstance(mod2.getId());
        newFragment.show(ft, "ModuleLabelPicker");

        result = true;
        break;

      case ACTION_SET_IMAGE:
        final Module mod3 = mAdapter.getItem(info.position).getModule();
        requestImagePickForModule(mod3);
        result = true;
        break;

      case ACTION_REMOVE_IMAGE:
        final Module mod4 = mAdapter.getItem(info.position).getModule();
        // Deletes the stored Image and clears the module's link to it in one transaction, so the
        // module never points at a removed image.
        mRealm.beginTransaction();
        final Image img = mod4.getModuleImage();
        if (img != null) {
          Image.removeFromRealm(img);
        }
        mod4.setModuleImage(null);
        mRealm.commitTransaction();
        result = true;
        break;

      case ACTION_DELETE:
        final Module mod5 = mAdapter.getItem(info.position).getModule();
        // A module with at most two group links is deleted everywhere without asking. Otherwise
        // the dialog lets the user choose between deleting it everywhere and detaching it, and
        // answers through onConfirmDeleteModule.
        if (mod5.getGroup2Modules().size() <= 2) {
          // shortcut deletion: only in active group and All: simply do it.
          deleteModule(mod5, true);
        } else {
          // trigger deletion dialog
          ft = getFragmentManager().beginTransaction();
          prev = getFragmentManager().findFragmentByTag("ModuleDeleteDialog");

          if (prev != null) {
            ft.remove(prev);
          }
          ft.addToBackStack(null);

          // Create and show the dialog.
          final DialogFragment fragment = ModuleDeleteDialogFragment.newInstance(mod5.getId());
          ((ModuleDeleteDialogFragment) fragment).setOnConfirmDeleteGroupListener(this);
          fragment.show(ft, "ModuleDeleteDialog");
        }
        result = true;
        break;

      default:
        // Ids not added by this fragment are left to the superclass.
        result = super.onContextItemSelected(item);
    }
    return result;
  }

  @Override
  public void onPickedLabels(Module mod, String on, String off) {
    // set labels name
    Log.v(TAG, "picked names for " + mod.getId() + " " + on + " / " + off);

    // Both labels are written in one transaction; an empty label hides that button in getView.
    mRealm.beginTransaction();
    mod.setOnLabel(on);
    mod.setOffLabel(off);
    mRealm.commitTransaction();

    // Widgets bound to this module id get an update broadcast after the commit; if there are none,
    // nothing is sent.
    final int[] widgetIds = Widget.getWidgetIdsForModuleId(mRealm, mod.getId());
    if (widgetIds.length > 0) {
      final Intent updateIntent = SwitchWidgetProvider.createUpdateBroadcast(getActivity(), widgetIds);
      getActivity().sendBroadcast(updateIntent);
    }

  }

  /**
   * Image related
   */

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // The pick and crop screens may outlive this fragment (rotation, process death). A target
    // deleted since then (by the user or a restore) is not kept.
    if (mModuleForImagePickRequest != null && mModuleForImagePickRequest.isValid()) {
      outState.putString(STATE_MODULE_FOR_IMAGE_PICK_REQUEST, mModuleForImagePickRequest.getId());
    }
  }

  /**
   * Keeps the target module in a field before starting the picker, because the result arrives
   * later in onActivityResult without it.
   */
  public void requestImagePickForModule(Module mod) {
    mModuleForImagePickRequest = mod;
    Intent intent = new Intent();
    intent.setAction(Intent.ACTION_GET_CONTENT);
    intent.setType("image/*");
    startActivityForResult(intent, RESULT_IMAGE_PICK);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case RESULT_IMAGE_PICK:
        if (resultCode == Activity.RESULT_OK) {
          Uri in = data.getData();
          File file;
          Uri out;

          try {
            // The crop output goes to a new temp file; failing to create it is rethrown as an
            // unchecked exception.
            file = File.createTempFile("img", null);
            out = Uri.fromFile(file);
          } catch (IOException e) {
            throw new RuntimeException(e);
          }
          Log.v(TAG, "can write? " + file.canWrite());

          int w, h;
          // Width and height both come from the same dimension resource.
          w = h = getResources().getDimensionPixelSize(R.dimen.module_image_max_size);

          CropImageIntentBuilder builder = new CropImageIntentBuilder(1, 1, w, h, out);
          builder.setSourceImage(in);
          builder.setOutlineColor(getResources().getColor(R.color.HoloLightBlue));
          final Intent cropIntent = builder.getIntent(getActivity());
          startActivityForResult(cropIntent, RESULT_IMAGE_CROP);
        } else {
          // A cancelled or failed pick ends the chain; no crop is started.
          super.onActivityResult(requestCode, resultCode, data);
        }
        break;

      case RESULT_IMAGE_CROP:
        if (resultCode == Activity.RESULT_OK) {
          // The crop result carries the saved image's Uri as the intent's action string, which is
          // parsed back into a Uri here.
          final Uri tmp = Uri.parse(data.getAction());

          if (tmp != null) {
            mRealm.beginTransaction();
            {
              // Replaces the bitmap of an existing Image, or else creates one and links it, so
              // repeated picks don't add extra Image records to the module.
              Image img = mModuleForImagePickRequest.getModuleImage();
              if (img == null) {
                img = Image.createFromPath(mRealm, tmp.getPath(), true, Image.Type.TypeModule);
                mModuleForImagePickRequest.setModuleImage(img);
              } else {
                Image.replaceBitmapFromPath(img, tmp.getPath(), true, Image.Type.TypeModule);
              }
            }
            mRealm.commitTransaction();

            // remove cropped image
            File file = new File(tmp.getPath());
            // Deleted only after the transaction that read from this path has committed.
            file.delete();

          } else {
            Log.v(TAG, "sorry was null..");
          }
        } else {
          super.onActivityResult(requestCode, resultCode, data);
        }
        break;

      default:
        super.onActivityResult(requestCode, resultCode, data);
    }

  }

  @Override
  public void onConfirmDeleteModule(String moduleId, boolean deleteModuleEverywhere) {
    // The dialog passes only the id, so the module is looked up again here.
    Module module = Module.getById(moduleId, mRealm);

    deleteModule(module, deleteModuleEverywhere);
  }

  /**
   * When deleteFromAllGroups is true, the module and its timers are removed; when false, only its
   * link to the active group goes. The list reloads after the commit either way.
   */
  public void deleteModule(Module module, boolean deleteFromAllGroups) {
    boolean timerSyncRequired;

    mRealm.beginTransaction();
    if (deleteFromAllGroups) {
      // timers are only deleted if module is removed everywhere (All/active)
      // we retrieve timers first to know if sync is required afterwards
      Timer[] timers = module.getTimers().toArray(new Timer[0]);
      // The count is taken before removal, because the module's timers are no longer reachable
      // afterwards.
      timerSyncRequired = timers.length > 0;

      Module.removeFromRealm(module);

      // Widgets are refreshed inside the transaction, right after the module is removed.
      MyApp.updateAllWidgets();

    } else {
      timerSyncRequired = false;

      // Only the active group's link is removed; the module and its timers stay.
      Group.detachModule(Group.getActiveGroup(mRealm), module);
    }
    mRealm.commitTransaction();

    reloadModuleList();

    // Sync is requested after the commit and reload, so it runs against the saved state.
    if (timerSyncRequired) {
      AutoSyncTask.request(getActivity());
    }
  }

  /**
   * Sends one command string through a SendTask. Only the finish callback acts: it vibrates on
   * success or shows an error dialog picked by the exception type.
   */
  public void sendCommand(final String command) {
    final SendTask sendTask = new SendTask()
        .setCommand(command)
        .setSendTaskInteractionHandler(new SendTask.SendTaskInteractionHandler() {

      @Override
      public void onPreExecute(SendTask task) {
        // nothing to do
      }

      @Override
      public void onProgress(SendTask task,
                             ch.landazo.btswitch.services.bt.SendTask.Progress progress) {
        // nothing for now
      }

      @Override
      public void onFinish(SendTask task, boolean success, BTGateway.BTGatewayException result) {
        if (success) {

          // single successful send => vibrate phone if wanted, while the fragment (and its Realm)
          // is still attached
          final Activity activity = getActivity();
          // getActivity returns null once the fragment is detached, so it is checked before use.
          if (activity != null && Settings.getInstance(mRealm).isVibrateOnSend()) {
            Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
            // Vibrates for 250 milliseconds.
            vibrator.vibrate(250);
          }

        } else {
          int resId;

          // Known Bluetooth failures each map to their own message; any other exception, including
          // null, shows the generic error.
          if (result instanceof BTGateway.BluetoothNotEnabledException) {
            resId = R.string.bluetooth_error_not_enabled;
          } else if (result instanceof BTGateway.NoConnectionException) {
            resId = R.string.bluetooth_error_no_connection;
          } else if (result instanceof BTGateway.BTDeviceNotPairedException) {
            resId = R.string.bluetooth_error_not_paired;
          } else {
            resId = R.string.error_message_unknown;
          }

          final Activity activity = getActivity();
          // The dialog needs a live activity; with none, the error is dropped silently.
          if (activity != null) {
            final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.error_title)
                .setMessage(resId)
                .setPositiveButton(android.R.string.ok, null)
                .create();

            dialog.show();
          }
        }

      }

    }); // end of send task behavior
    // executeAfterValidation starts the task; the handler above is set first so no callback is
    // missed.
    sendTask.executeAfterValidation();
  }

  /**
   * Interface for parent activity communication
   *
   */
  public interface OnModulesListListener {

    /**
     * Declared for the host activity, which the fragment stores in onAttach.
     */
    public void requireTimerSync();

  }

  /**
   * Per single module action listener
   *
   */
  private class OnModuleActionListener implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    /**
     * The module this row shows now; setModule replaces it when the row view is recycled.
     */
    private Module mModule;
    /**
     * Integer dim level from the last send or bind. It is compared after each drag, so no command
     * is sent when the level has not changed.
     */
    private int mCurrentDimLevel;

    OnModuleActionListener(Module m) {
      setModule(m);
    }

    public void setModule(Module m) {
      mModule = m;
      // Taking the level from the stored value means the first drag is compared against what is
      // saved.
      mCurrentDimLevel = Module.getDimLevelValue(m.getDimLevel());
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
      // ignore
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
      // ignore
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
      final int progress = seekBar.getProgress();
      // Maps the bar to a fraction from 0 to 1; for example, progress 64 on a bar with max 128
      // stores 0.5.
      float dimLevel = (float) progress / seekBar.getMax();

      // The fraction is stored even when no command follows.
      mRealm.beginTransaction();
      mModule.setDimLevel(dimLevel);
      mRealm.commitTransaction();

      // getDimLevelValue turns the stored fraction into an int level. Only a changed level sends a
      // dim command, so a drag that keeps the same level is saved without sending.
      final int newLevel = Module.getDimLevelValue(mModule.getDimLevel());

      if (newLevel != mCurrentDimLevel) {
        mCurrentDimLevel = newLevel;

        String command = Command.commandDim(mModule,
            Settings.getInstance(mRealm).getLearncodePassword(), mModule.getDimLevel());

        sendCommand(command);
      }
    }

    @Override
    public void onClick(View v) {
      String command = null;

      // Only the On and Off buttons produce a command; other views leave it null, and nothing is
      // sent.
      switch (v.getId()) {
        case R.id.btnOn:
          command = Command.commandOn(mModule,
              Settings.getInstance(mRealm).getLearncodePassword());
          break;

        case R.id.btnOff:
          command = Command.commandOff(mModule,
              Settings.getInstance(mRealm).getLearncodePassword());
          break;
      }

      if (command != null) {
        sendCommand(command);
      }

    }

  }

  /**
   * Adapter for the list
   *
   */
  public class ModuleAdapter extends RealmBaseAdapter<Group2Module> implements ListAdapter, DragSortListView.DropListener {

    public ModuleAdapter(Context context, RealmResults<Group2Module> realmResults, boolean automaticUpdate) {
      super(context, realmResults, automaticUpdate);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
      // Rows are link records, and the module is read from each one.
      Group2Module group2Module = realmResults.get(position);
      Module module = group2Module.getModule();

      ViewHolder viewHolder;

      // A new row gets its own listener once. A recycled row keeps its listener and only swaps the
      // module, so clicks act on the module now shown.
      if (convertView == null) {
        convertView = inflater.inflate(R.layout.module_list_item, parent, false);

        viewHolder = new ViewHolder(convertView);
        viewHolder.setModuleActionListener(new OnModuleActionListener(module));

        convertView.setTag(viewHolder);
      } else {
        viewHolder = (ViewHolder) convertView.getTag();
        viewHolder.listener.setModule(module);
      }

      // Must run before setImage, which picks its icon layers from the dimmable flag stored here.
      viewHolder.setDimmableUI(module.isDimmable());
      viewHolder.setImage(module.getImage());

      if (module.getLabel().length() > 0) {
        viewHolder.label.setText(module.getLabel());
        viewHolder.label.setTextColor(ViewHolder.COLOR_NAME_SET);
      } else {
        viewHolder.label.setText(R.string.module_no_name);
        viewHolder.label.setTextColor(ViewHolder.COLOR_NAME_NOT_SET);
      }

      // set code value
      viewHolder.code.setText(Module.getCodeString(module));

      // set dim value
      final int progress = Math.round(module.getDimLevel() * viewHolder.dimBar.getMax());
      // The reverse of onStopTrackingTouch: a stored 0.5 on a bar with max 128 shows progress 64.
      viewHolder.dimBar.setProgress(progress);

      // set On/Off button labels, and hide them if need be
      if (module.getOnLabel().length() == 0) {
        // An empty label hides its button completely rather than showing a blank one.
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

      return convertView;
    }

    @Override
    public void drop(int from, int to) {
      // A drop onto the same row changes nothing and opens no transaction.
      if (from == to) {
        return;
      }

      // The step is +1 when moving down and -1 when moving up. For example, from=2 and to=5 gives
      // d=1 and the dragged row swaps with rows 3, 4 and 5.
      final int d = (int) Math.signum(to - from);

      mRealm.beginTransaction();
      // The dragged row swaps its stored position with each row it passes on the way to its
      // target. It ends up at the target's position and every row between shifts by one, with no
      // gaps or duplicates. The results keep their order until the transaction commits, so the
      // rows passed are read at their old indices.
      final Group2Module fromM = mAdapter.getItem(from);
      // Each pass swaps with the next row in direction d. For example, from=4 and to=2 give d=-1
      // and swaps with rows 3 and then 2, so the dragged row takes row 2's old position.
      for (int i = from; i != to; i += d) {
        Group2Module toM = mAdapter.getItem(i + d);

        int swap = fromM.getPosition();
        fromM.setPosition(toM.getPosition());
        toM.setPosition(swap);
      }
      mRealm.commitTransaction();

      // Re-sorts in place with the same field and flag as the queries, so the list shows the new
      // order.
      mAdapter.getRealmResults().sort("position", false);
    }

    // Added to be accessible by 'ModuleListFragment'
    public RealmResults<Group2Module> getRealmResults() {
      return realmResults;
    }

    /**
     * Row holder stored in each row's tag, so findViewById runs once per inflated row.
     */
    private class ViewHolder {
      protected static final int COLOR_NAME_NOT_SET = 0xff888888;
      protected static final int COLOR_NAME_SET = 0xff000000;

      View root;
      TextView label;
      ImageView iconWrap;
      TextView codeLabel;
      TextView code;
      Button btnOn;
      Button btnOff;
      SeekBar dimBar;

      /**
       * Kept so setImage can choose the matching layered icon.
       */
      private boolean dimmable = false;

      OnModuleActionListener listener;

      ViewHolder(View root) {
        this.root = root;
        label = (TextView) root.findViewById(R.id.label);
        iconWrap = (ImageView) root.findViewById(R.id.icon);

        codeLabel = (TextView) root.findViewById(R.id.code_label);
        code = (TextView) root.findViewById(R.id.code);

        btnOn = (Button) root.findViewById(R.id.btnOn);
        btnOff = (Button) root.findViewById(R.id.btnOff);

        dimBar = (SeekBar) root.findViewById(R.id.dimBar);
      }

      public void setModuleActionListener(OnModuleActionListener listener) {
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

      public void setImage(Image img) {
        LayerDrawable iconLayers;

        if (dimmable) {
          // Dimmable and plain modules use different layer-list drawables; both must contain a
          // module_icon layer.
          iconLayers = (LayerDrawable) getResources().getDrawable(R.drawable.device_dimmable);
        } else {
          iconLayers = (LayerDrawable) getResources().getDrawable(R.drawable.device_normal);
        }
        // mutate gives this row its own drawable state, so swapping a layer does not change the
        // shared resource drawable used by other rows.
        iconLayers.mutate();
        // Puts the module's image into the layer with id module_icon.
        iconLayers.setDrawableByLayerId(R.id.module_icon, img.getDrawable());

        iconWrap.setImageDrawable(iconLayers);
        // FIT_XY stretches the layered icon to fill the view's bounds.
        iconWrap.setScaleType(ImageView.ScaleType.FIT_XY);
      }

    } // end of view holder class

  }
}
