package ch.landazo.btswitch.controllers.groups;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import ch.landazo.btswitch.R;
import ch.landazo.btswitch.models.groups.Group;
import ch.landazo.btswitch.models.groups.Group2Module;
import ch.landazo.btswitch.models.image.Image;
import ch.landazo.btswitch.models.module.Module;

import io.realm.Realm;
import io.realm.RealmBaseAdapter;
import io.realm.RealmResults;

/**
 * Dialog listing every module of the "all" group, each with a checkbox that attaches it to or
 * detaches it from the group given by id; every click is saved at once, and OK only closes the
 * dialog.
 */
public class GroupSelectModulesDialogFragment extends DialogFragment {

    public static final String TAG = "GroupSelectModules";

    // the fragment initialization parameters
    private static final String ARG_GROUP_ID = "groupId";


    // listener notified when the selection changes
    private OnGroupSelectModulesListener mListener;
    private String mGroupId;
    private Group mGroup;

    // views
    private ViewHolder mView;
    private ModuleAdapter mAdapter;

    // Realm DB
    private Realm mRealm;

    // Required empty public constructor
    public GroupSelectModulesDialogFragment() {}

    /**
     * The group id travels in the arguments bundle so that a fragment recreated by the system
     * through the empty constructor still finds it.
     */
    public static GroupSelectModulesDialogFragment newInstance(String groupId) {
        GroupSelectModulesDialogFragment frag = new GroupSelectModulesDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_GROUP_ID, groupId);
        frag.setArguments(args);
        return frag;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mGroupId = getArguments().getString(ARG_GROUP_ID);
        }

        // init Realm DB
        mRealm = Realm.getDefaultInstance();

        // get group configuration for this id
        mGroup = Group.getById(mGroupId, mRealm);

        // Rows come from the group flagged allGroup, so the list offers every module, not only
        // those already in this group; sorted by "position" with ascending set to false.
        RealmResults<Group2Module> moduleList = mRealm.where(Group2Module.class)
                .equalTo("group.allGroup", true)
                .findAllSorted("position", false);

        // show all modules
        mAdapter = new ModuleAdapter(getActivity(), moduleList, false);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_group_select_modules_dialog, container, false);

        // change title using group name
        String title = getResources().getString(R.string.group_select_modules_title);
        // The title resource is expected to hold the ":groupName" placeholder; without it the
        // title stays unchanged. A group id with no stored group fails here, since mGroup is used
        // without a null check.
        title = title.replace(":groupName", mGroup.getName());
        getDialog().setTitle(title);

        // init the views
        mView = new ViewHolder(view);

        // visual list
        mView.list.setAdapter(mAdapter);

        return view;
    }


    /**
     * The Realm opened in onCreate is closed here, so the adapter's results and mGroup must not be
     * touched after this point.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // close Realm in this fragment
        mRealm.close();
    }


    public void setOnGroupSelectModulesListener(OnGroupSelectModulesListener listener) {
        mListener = listener;
    }


    @Override
    public void onDetach() {
        super.onDetach();
        // Clicks after detach reach mListener unchecked, so the caller has to set a listener again
        // after the fragment is reattached.
        mListener = null;
    }


    /**
     * Listener notified about changes made in this dialog.
     */
    public interface OnGroupSelectModulesListener {
        /*
         * called when one or more modules were added or removed
         */
        void onChangedSelection(String groupId);
    }


    /**
     * class used to organize elements of the dialog
     */
    class ViewHolder {

        // views
        View root;
        AbsListView list;
        Button okBtn;

        ViewHolder(View root) {

            this.root = root;

            // retrieve views
            list = (AbsListView) root.findViewById(android.R.id.list);
            okBtn = (Button) root.findViewById(R.id.action_ok);

            // Each click toggles the membership of that row's module; the change and the checkbox
            // update happen together, so the list reflects the stored state without a refresh.
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Log.v(TAG, "onItemClick " + String.valueOf(position));

                    // extract data from adapter
                    Group2Module g2m = mAdapter.getItem(position);
                    Module module = g2m.getModule();

                    // add or remove the module in the group
                    // save changes into database

                    Realm realm = Realm.getDefaultInstance();
                    realm.beginTransaction();

                    // Attached state is read fresh on each click rather than from the checkbox, so
                    // a checkbox redrawn by recycling cannot invert the toggle.
                    if (Group.isModuleAttached(mGroup, module)) {
                        // module already attached, detach it
                        Group.detachModule(mGroup, module);
                        // reflect changes in visual list
                        mAdapter.getViewByPosition(position).checkBox.setChecked(false);

                    } else {
                        // module not attached yet, attach it
                        Group.attachModule(mGroup, module, realm);
                        // reflect changes in visual list
                        mAdapter.getViewByPosition(position).checkBox.setChecked(true);
                    }

                    realm.commitTransaction();
                    realm.close();

                    // notify changes
                    mListener.onChangedSelection(mGroupId);
                }
            });

            okBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // close the dialog
                    dismiss();
                }
            });
        }
    }


    /**
     * ModuleAdapter for ListView
     */
    public class ModuleAdapter extends RealmBaseAdapter<Group2Module> {

        /**
         * Callers here pass automaticUpdate as false, so the adapter does not redraw on Realm
         * changes; row checkboxes are set by hand in the click handler.
         */
        public ModuleAdapter(Context context, RealmResults<Group2Module> realmResults, boolean automaticUpdate) {
            super(context, realmResults, automaticUpdate);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row keeps its old holder; every field below is rewritten so that no data
            // from a previous module shows through.
            Group2Module group2Module = realmResults.get(position);
            Module module = group2Module.getModule();

            ViewHolder viewHolder;
            if (convertView == null) {

                convertView = inflater.inflate(R.layout.group_select_module_list_item, parent, false);
                viewHolder = new ViewHolder(convertView);
                convertView.setTag(viewHolder);

            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // update this view with module data
            viewHolder.dimmable = module.getDevice().getCapDimmable() && module.getCodeType() == Module.TYPE_LEARNCODE;
            viewHolder.setImage(module.getImage());

            // module name
            if (module.getLabel().length() > 0) {
                viewHolder.label.setText(module.getLabel());
                viewHolder.label.setTextColor(ViewHolder.COLOR_NAME_SET);
            } else {
                viewHolder.label.setText(R.string.module_no_name);
                viewHolder.label.setTextColor(ViewHolder.COLOR_NAME_NOT_SET);
            }

            // Code type 1 shows letter and number joined, for example "A" and 3 as "A3". For other
            // types the code text is left as it was, which on a recycled row may be the previous
            // module's code.
            switch (module.getCodeType()) {
                case Module.TYPE_CODEWHEEL:
                    viewHolder.code.setText(module.getWheelLetter() + module.getWheelNumber());
                    break;
                case Module.TYPE_LEARNCODE:
                    viewHolder.code.setText(module.getLearnIndex());
                    break;
                default:
                    break;
            }

            // checkbox
            viewHolder.checkBox.setChecked(Group.isModuleAttached(mGroup, module));


            return convertView;
        }

        /**
         * return the ViewHolder object bound to this position in this ListView
         *
         * @param pos the position in the list
         * @return the ViewHolder object
         */
        public ViewHolder getViewByPosition(int pos) {

            // Visible rows run from the first visible position through the child count minus one;
            // for example, first 4 with 6 children covers positions 4 to 9.
            final int firstListItemPosition = mView.list.getFirstVisiblePosition();
            final int lastListItemPosition = firstListItemPosition + mView.list.getChildCount() - 1;

            ViewHolder holder;
            if (pos < firstListItemPosition || pos > lastListItemPosition) {
                // this view is not visible anymore
                // inflate a dummy one in order to retrieve the holder from the tag
                holder = (ModuleAdapter.ViewHolder) mAdapter.getView(pos, null, mView.list).getTag();

            } else {
                // get the visible reference
                final int childIndex = pos - firstListItemPosition;
                holder = (ModuleAdapter.ViewHolder) mView.list.getChildAt(childIndex).getTag();
            }
            return holder;
        }


        /**
         * each view has a TextView and an icon
         */
        private class ViewHolder {

            // related view
            View root;

            // the views
            TextView label;
            ImageView iconWrap;
            TextView codeLabel;
            TextView code;
            CheckBox checkBox;

            // constants
            protected static final int COLOR_NAME_NOT_SET = Color.GRAY;
            protected static final int COLOR_NAME_SET = Color.BLACK;

            // internal state
            private boolean dimmable = false;


            ViewHolder(View root) {

                this.root = root;

                label = (TextView) root.findViewById(R.id.label);
                iconWrap = (ImageView) root.findViewById(R.id.icon);
                codeLabel = (TextView) root.findViewById(R.id.code_label);
                code = (TextView) root.findViewById(R.id.code);
                checkBox = (CheckBox) root.findViewById(R.id.checkbox);
            }


            public void setImage(Image image) {
                LayerDrawable iconLayers;

                if (dimmable) {
                    iconLayers = (LayerDrawable) getResources().getDrawable(R.drawable.device_dimmable);
                } else {
                    iconLayers = (LayerDrawable) getResources().getDrawable(R.drawable.device_normal);
                }

                // mutate keeps the layer change on this row's own copy; without it, drawables
                // loaded from the same resource would share the swapped icon layer.
                iconLayers.mutate();

                // replace the drawable for the image
                iconLayers.setDrawableByLayerId(R.id.module_icon, image.getDrawable());
                iconWrap.setImageDrawable(iconLayers);
                iconWrap.setScaleType(ImageView.ScaleType.FIT_XY);

            }
        }
    }
}
