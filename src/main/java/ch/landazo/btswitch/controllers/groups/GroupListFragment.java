/*
 * Lists the groups stored in Realm in a drag-sortable list below a fixed header row for the "all"
 * group. Tapping a row makes that group active, and long-pressing opens a menu to rename, delete,
 * choose modules, or set or remove an image. A single Realm opened in onCreate and closed in
 * onDestroy backs the adapter and most writes. mGroupForImagePicker carries the target group
 * through the pick and crop activities and through saved state. The delete and module-selection
 * dialogs call back into this fragment. Changes to the active group, and deleted modules that had
 * timers, are reported to the hosting activity through OnGroupListListener.
 */
package ch.landazo.btswitch.controllers.groups;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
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
import android.widget.ImageView;
import android.widget.TextView;

import ch.landazo.btswitch.MyApp;
import ch.landazo.btswitch.R;
import ch.landazo.btswitch.controllers.FragmentLifecycle;
import ch.landazo.btswitch.models.groups.Group;
import ch.landazo.btswitch.models.image.Image;
import ch.landazo.btswitch.models.module.Module;
import ch.landazo.btswitch.views.Styler;

import com.android.camera.CropImageIntentBuilder;
import com.mobeta.android.dslv.DragSortListView;

import io.realm.Realm;
import io.realm.RealmBaseAdapter;
import io.realm.RealmResults;

import java.io.File;
import java.io.IOException;

/**
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the {@link OnGroupListListener}
 * interface.
 */
public class GroupListFragment extends Fragment implements AbsListView.OnItemClickListener, FragmentLifecycle, GroupDeleteDialogFragment.OnConfirmDeleteGroupListener, GroupSelectModulesDialogFragment.OnGroupSelectModulesListener {

    public static final String TAG = "GroupListFragment";

    /**
     * Menu item ids for the long-press context menu; onContextItemSelected switches on them.
     */
    private static final int ACTION_RENAME       = 30601;
    private static final int ACTION_DELETE       = 30602;
    private static final int ACTION_SELECT_MODULES = 30603;
    private static final int ACTION_SET_IMAGE    = 30604;
    private static final int ACTION_REMOVE_IMAGE = 30605;

    /**
     * Request codes that tell the image-pick result apart from the crop result in
     * onActivityResult.
     */
    private static final int RESULT_IMAGE_PICK   = 30611;
    private static final int RESULT_IMAGE_CROP   = 30612;
    private static final String STATE_GROUP_FOR_IMAGE_PICKER = "groupForImagePicker";

    private OnGroupListListener mListener;

    /**
     * The fragment's ListView/GridView.
     */
    private AbsListView mListView;

    /**
     * The Adapter which will be used to populate the ListView/GridView with
     * Views.
     */
    private GroupAdapter mAdapter;

    /**
     * Realm instance owned by this fragment: opened in onCreate, closed in onDestroy. It backs the
     * adapter's results and the transactions here.
     */
    private Realm mRealm;

    private ViewHolder mAllGroupView;
    /**
     * Group whose image is being picked. It is set before the pick activity starts and read when
     * the crop result arrives.
     */
    private Group mGroupForImagePicker;

    public static GroupListFragment newInstance() {
        GroupListFragment fragment = new GroupListFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public GroupListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mRealm = Realm.getDefaultInstance();
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_GROUP_FOR_IMAGE_PICKER)) {
            // After recreation, the group is looked up again by its saved id, because Realm
            // objects are not kept in the Bundle.
            mGroupForImagePicker = Group.getById(savedInstanceState.getString(STATE_GROUP_FOR_IMAGE_PICKER), mRealm);
        }

        // Selects every group except the "all" group, sorted on the position field, which drop()
        // rewrites and sorts on again.
        RealmResults<Group> groups = mRealm.where(Group.class)
                .equalTo("allGroup", false)
                .findAllSorted("position", false);

        // The adapter is built here, before any view exists, so onCreateView can attach it
        // straight away.
        mAdapter = new GroupAdapter(getActivity(), groups, true);
    }

    /**
     * Refreshes the header row and swaps in fresh results. It needs mAllGroupView, so it may run
     * only after onCreateView.
     */
    public void reloadGroupList() {
        mAllGroupView.displayGroup(Group.getAllGroup(mRealm));

        RealmResults<Group> list = mRealm.where(Group.class)
                .equalTo("allGroup", false)
                .findAllSorted("position", false);

        (mAdapter).updateRealmResults(list);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_group, container, false);

        mAllGroupView = new ViewHolder(view.findViewById(R.id.allGroup));
        mAllGroupView.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The header row activates the "all" group, which the list itself leaves out.
                pickedGroup(Group.getAllGroup(mRealm));
            }
        });

        // Set the adapter
        mListView = (AbsListView) view.findViewById(android.R.id.list);
        mListView.setAdapter(mAdapter);

        // Set the list shown or not shown based on contents of the adapter.
        View empty = view.findViewById(android.R.id.empty);
        mListView.setEmptyView(empty);

        // Set OnItemClickListener so we can be notified on item clicks
        mListView.setOnItemClickListener(this);

        // Only a DragSortListView gets the drop listener; any other AbsListView shows the groups
        // without reordering.
        if (mListView instanceof DragSortListView) {
            DragSortListView dslv = (DragSortListView)mListView;
            dslv.setDropListener(mAdapter);
        }

        return view;
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Fails fast with a clear message when the host activity does not implement the
            // listener interface.
            mListener = (OnGroupListListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnGroupListListener");
        }
    }


    @Override
    public void onResumeFragment() {
        reloadGroupList();
        // The context menu is registered only while this fragment is the resumed page, and is
        // removed again in onPauseFragment.
        registerForContextMenu(mListView);
    }

    @Override
    public void onPauseFragment() {
        unregisterForContextMenu(mListView);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the Realm from onCreate; the adapter's results depend on it, so nothing may use
        // them afterwards.
        mRealm.close();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        pickedGroup(mAdapter.getItem(position));
    }

    /**
     * Clears the active flag on the current active group, then sets it on the chosen one, in one
     * transaction. If the chosen group is already active, it ends active, because it is set after
     * being cleared. The listener is told only after the commit.
     */
    public void pickedGroup(Group group) {
        mRealm.beginTransaction();

        Group.getActiveGroup(mRealm).setActiveGroup(false);
        group.setActiveGroup(true);

        mRealm.commitTransaction();

        // notify the activity inorder to do stuff
        if (null != mListener) {
            mListener.onPickedGroup(group);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Builds the menu only for the group list, which is the view registered for context menus.
        if (v.getId() == android.R.id.list) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            Group group = mAdapter.getItem(info.position);

            menu.setHeaderTitle(group.getName());

            menu.add(Menu.NONE, ACTION_RENAME, Menu.NONE, Styler.fromResource(getActivity(), R.string.action_rename_ic).iconify().get())
                    .setTitleCondensed(getResources().getString(R.string.action_rename_ic));


            // Offers module selection only when the "all" group links at least one module, so
            // there is something to choose.
            if (Group.getAllGroup(mRealm).getGroup2Modules().size() > 0) {
                menu.add(Menu.NONE, ACTION_SELECT_MODULES, Menu.NONE, Styler.fromResource(getActivity(), R.string.action_select_modules_ic).iconify().get())
                        .setTitleCondensed(getResources().getString(R.string.action_select_modules_ic));
            }
            // Exactly one of "set image" or "remove image" is offered, depending on whether the
            // group has an image.
            if (group.getImage() == null) {
                menu.add(Menu.NONE, ACTION_SET_IMAGE, Menu.NONE, Styler.fromResource(getActivity(), R.string.action_change_image_ic).iconify().get())
                        .setTitleCondensed(getResources().getString(R.string.action_change_image_ic));
            } else {
                menu.add(Menu.NONE, ACTION_REMOVE_IMAGE, Menu.NONE, Styler.fromResource(getActivity(), R.string.action_remove_image_ic).iconify(new ForegroundColorSpan(Color.RED)).get())
                        .setTitleCondensed(getResources().getString(R.string.action_remove_image_ic));
            }

            menu.add(Menu.NONE, ACTION_DELETE, Menu.NONE, Styler.fromResource(getActivity(), R.string.action_delete_ic).iconify(new ForegroundColorSpan(Color.RED)).get())
                    .setTitleCondensed(getResources().getString(R.string.action_delete_ic));
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        boolean handled;

        // Variables declared in the first case (group, ft, prev, newFragment) share the switch
        // scope, so later cases reuse them.
        switch (item.getItemId()) {
            case ACTION_RENAME:
                Group group = mAdapter.getItem(info.position);
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                // An earlier dialog with the same tag is removed first, so two copies are never
                // stacked.
                Fragment prev = getFragmentManager().findFragmentByTag("GroupNameEditFragment");
                if (prev != null) {
                    ft.remove(prev);
                }
                ft.addToBackStack(null);

                // Create and show the dialog.
                DialogFragment newFragment = GroupNameEditFragment.newInstance(group.getId());
                newFragment.show(ft, "GroupNameEditFragment");

                handled = true;
                break;

            case ACTION_DELETE:
                group = mAdapter.getItem(info.position);
                // A group with no modules is deleted straight away, without asking about modules.
                if (group.getGroup2Modules().size() == 0) {
                    deleteGroup(group, false);
                } else {
                    ft = getFragmentManager().beginTransaction();
                    prev = getFragmentManager().findFragmentByTag(GroupDeleteDialogFragment.TAG);
                    if (prev != null) {
                        ft.remove(prev);
                    }
                    ft.addToBackStack(null);

                    // Create and show the dialog.
                    newFragment = GroupDeleteDialogFragment.newInstance(group.getId());
                    ((GroupDeleteDialogFragment)newFragment).setOnConfirmDeleteGroupListener(this);
                    newFragment.show(ft, GroupDeleteDialogFragment.TAG);
                }

                handled = true;
                break;

            case ACTION_SELECT_MODULES:
                group = mAdapter.getItem(info.position);
                ft = getFragmentManager().beginTransaction();
                prev = getFragmentManager().findFragmentByTag("GroupSelectModules");
                if (prev != null) {
                    ft.remove(prev);
                }
                ft.addToBackStack(null);

                // Create and show the dialog.
                newFragment = GroupSelectModulesDialogFragment.newInstance(group.getId());
                ((GroupSelectModulesDialogFragment)newFragment).setOnGroupSelectModulesListener(this);
                newFragment.show(ft, "GroupSelectModules");

                handled = true;
                break;

            case ACTION_SET_IMAGE:
                Group g = mAdapter.getItem(info.position);
                requestImagePickForGroup(g);

                handled = true;
                break;

            case ACTION_REMOVE_IMAGE:
                Group g2 = mAdapter.getItem(info.position);
                // The image is removed and the link cleared inside one transaction, so the group
                // never points at a removed image.
                mRealm.beginTransaction();
                Image image = g2.getImage();
                if (image != null) {
                    Image.removeFromRealm(image);
                }
                g2.setImage(null);
                mRealm.commitTransaction();
                handled = true;
                break;

            default:
                handled = super.onContextItemSelected(item);
                break;
        }

        return handled;
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pick and crop screens may outlive this fragment (rotation, process death). A target
        // deleted since then (by the user or a restore) is not kept.
        if (mGroupForImagePicker != null && mGroupForImagePicker.isValid()) {
            outState.putString(STATE_GROUP_FOR_IMAGE_PICKER, mGroupForImagePicker.getId());
        }
    }

    public void requestImagePickForGroup(Group group) {
        // Stored before the pick starts, so the crop result can find its target even after the
        // fragment is recreated.
        mGroupForImagePicker = group;
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");

        startActivityForResult(intent, RESULT_IMAGE_PICK);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RESULT_IMAGE_PICK && resultCode == Activity.RESULT_OK) {
            Uri sourceUri = data.getData();

            Uri outputUri;
            File out;
            try {
                // The crop output goes to a new temp file. If creating it fails, the IOException
                // is rethrown unchecked.
                out = File.createTempFile("img", null);
                outputUri =  Uri.fromFile(out);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }

            Log.v(TAG, "can write? " + out.canWrite());

            int maxWidth  = getResources().getDimensionPixelSize(R.dimen.module_image_max_size);
            // The crop is square: a 1:1 aspect ratio with equal maximum width and height, taken
            // from module_image_max_size.
            int maxHeight = maxWidth;
            CropImageIntentBuilder cropImage = new CropImageIntentBuilder(1, 1, maxWidth, maxHeight, outputUri);
            cropImage.setSourceImage(sourceUri);
            cropImage.setOutlineColor(getResources().getColor(R.color.HoloLightBlue));

            startActivityForResult(cropImage.getIntent(getActivity()), RESULT_IMAGE_CROP);

        } else if (requestCode == RESULT_IMAGE_CROP && resultCode == Activity.RESULT_OK) {
            // The crop activity returns the output location in the result intent's action string,
            // not in its data.
            Uri tmp = Uri.parse(data.getAction());

            if (tmp != null) {
                // update group with image
                mRealm.beginTransaction();

                // If the group has no image, a new Image is created and linked; otherwise the
                // existing image's bitmap is replaced. Both happen in the same transaction.
                Image image = mGroupForImagePicker.getImage();
                if (image == null) {
                    image = Image.createFromPath(mRealm, tmp.getPath(), true, Image.Type.TypeModule);
                    mGroupForImagePicker.setImage(image);
                } else {
                    Image.replaceBitmapFromPath(image, tmp.getPath(), true, Image.Type.TypeModule);
                }

                mRealm.commitTransaction();

                File f = new File(tmp.getPath());
                // The temp file is removed once its content has been imported.
                f.delete();
            } else {
                Log.v(TAG, "sorry was null..");
            }
        } else {
            // Cancelled results and other request codes go to the default handling.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }


    @Override
    public void onConfirmDeleteGroup(String groupId, boolean deleteModules) {
        // Looks the group up by id in its own Realm instance, which is closed again after the
        // delete.
        Realm realm = Realm.getDefaultInstance();

        Group group = realm.where(Group.class)
                .equalTo("id", groupId)
                .findFirst();

        deleteGroup(group, deleteModules);
        realm.close();
    }

    /**
     * Runs in this order: warn the listener if the active group is going away, invalidate the
     * adapter, delete the modules when asked and then the group in one transaction, reload the
     * list, then send the follow-up notifications. The active flag is read before deletion because
     * the object cannot be read afterwards.
     */
    public void deleteGroup(Group group, boolean deleteModules) {
        boolean isActiveGroup = group.isActiveGroup();

        if (isActiveGroup) {
            mListener.onWillChangeActiveGroup();
        }

        // notify adapter that data will be changed
        mAdapter.notifyDataSetInvalidated();

        mRealm.beginTransaction();

        // Set when any deleted module had at least one timer, which later triggers
        // requireTimerSync.
        boolean timersChanged = false;
        if (deleteModules) {
            // Each module of the group is removed from Realm when the caller chose to delete
            // modules.
            for (Module module : group.getModules()) {
                if (module.getTimers().size() > 0) {
                    timersChanged = true;
                }
                Module.removeFromRealm(module);
            }
            // update the widgets, in case they have any modules
            MyApp.updateAllWidgets();
        }

        // The group is removed in the same transaction as its modules, so both are committed
        // together.
        Group.removeFromRealm(group, mRealm);
        mRealm.commitTransaction();

        // Reloads after the commit, so the header's module count and the list reflect the
        // deletion.
        reloadGroupList();

        if (isActiveGroup) {
            mListener.onChangedActiveGroup();
        }

        if (timersChanged) {
            mListener.requireTimerSync();
        }
    }

    @Override
    public void onChangedSelection(String groupId) {
        Log.v(TAG, "onChangedSelection for group " + groupId);
        mAdapter.notifyDataSetInvalidated();
    }


    /**
     * Row views for a single group, used by both the "all" header row and each list row.
     */
    public class ViewHolder {
        View root;
        ImageView image;
        TextView name;
        TextView moduleCount;

        ViewHolder(View root) {
            this.root = root;
            image = (ImageView) root.findViewById(R.id.image);
            name = (TextView) root.findViewById(R.id.name);
            moduleCount = (TextView) root.findViewById(R.id.count);
        }

        void displayGroup(Group group) {
            // The image view may be missing from a row layout, so it is updated only when it was
            // found.
            if (image != null) {
                if (group.getImage() == null) {
                    // INVISIBLE rather than GONE keeps the image's space, so names stay aligned
                    // across rows.
                    image.setVisibility(View.INVISIBLE);
                } else {
                    image.setImageDrawable(group.getImage().getDrawable());
                    image.setVisibility(View.VISIBLE);
                }
            }

            if (group.isAllGroup()) {
                name.setText(R.string.group_all_name);
            } else {
                name.setText(group.getName());
            }

            // Zero links show the "no modules" text; otherwise the count is shown as a number, for
            // example 3 links show "3".
            if (group.getGroup2Modules().size() == 0) {
                moduleCount.setText(R.string.group_no_modules);
            } else {
                moduleCount.setText(String.valueOf(group.getGroup2Modules().size()));
            }
        }
    }


    /**
     * Adapter over Realm group results that also handles drag-and-drop reordering.
     */
    private class GroupAdapter extends RealmBaseAdapter<Group> implements DragSortListView.DropListener {

        public GroupAdapter(Context context, RealmResults<Group> realmResults, boolean automaticUpdate) {
            super(context, realmResults, automaticUpdate);
        }

        public RealmResults<Group> getRealmResults() {
            return this.realmResults;
        }

        @Override
        public void drop(int from, int to) {
            // Moves the item one step at a time by swapping positions with the neighbour it passes.
            // Example: from 0 to 2 swaps it with the items at 1 and then 2 (the results keep their
            // order until the commit), so the first item ends at position 2 and the others shift up
            // by one.
            if (from != to) {
                // The step is +1 when moving down the list and -1 when moving up. For example,
                // from 3 to 1 gives -1, visiting neighbours 2 and then 1.
                int step = (int)Math.signum(to - from);

                // Uses its own Realm instance for the reordering transaction and closes it
                // afterwards.
                Realm realm = Realm.getDefaultInstance();
                realm.beginTransaction();
                // fromG stays the dragged group on every pass; only its neighbour changes.
                Group fromG = mAdapter.getItem(from);
                for (int i = from; i != to; i+=step) {
                    Group toG = mAdapter.getItem(i + step);

                    int swap = fromG.getPosition();
                    fromG.setPosition(toG.getPosition());
                    toG.setPosition(swap);
                }
                realm.commitTransaction();
                realm.close();
                // Sorts again after the commit, so the adapter shows the rewritten positions.
                realmResults.sort("position", false);
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder vh;
            if (convertView == null) {
                // The row layout is inflated only when there is no recycled view; recycled rows
                // reuse the ViewHolder stored in their tag.
                convertView = inflater.inflate(R.layout.group_list_item, parent, false);
                vh = new ViewHolder(convertView);
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }

            Group group = getItem(position);
            vh.displayGroup(group);

            return convertView;
        }
    }


    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnGroupListListener {
        /**
         * Called after the activation has been committed.
         */
        void onPickedGroup(Group group);
        /**
         * Called before an active group is deleted.
         */
        void onWillChangeActiveGroup();
        /**
         * Called after the active group's deletion has been committed and the list reloaded.
         */
        void onChangedActiveGroup();
        /**
         * Called when deleted modules had timers.
         */
        void requireTimerSync();
    }

}
