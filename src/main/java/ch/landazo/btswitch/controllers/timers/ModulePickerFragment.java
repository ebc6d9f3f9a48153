/*
 * Shows a dialog listing the modules linked to the group flagged as the all-group and reports the
 * chosen module to the hosting activity. A Realm opened in onCreate backs the auto-updating
 * ModuleAdapter and is closed in onDestroy. Each row is filled by a ModuleItemViewHolder, whose
 * select button calls selectedModule. That method passes the module to the activity through
 * OnPickedModuleListener and dismisses the dialog. Learn-code modules with learn index "16" are
 * drawn with an overlay and no select button, and tapping such a row only shows a warning toast.
 */
package ch.landazo.btswitch.controllers.timers;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import ch.landazo.btswitch.R;
import ch.landazo.btswitch.models.groups.Group2Module;
import ch.landazo.btswitch.models.module.Module;

import io.realm.Realm;
import io.realm.RealmBaseAdapter;
import io.realm.RealmResults;

/**
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the {@link OnPickedModuleListener}
 * interface.
 */
public class ModulePickerFragment extends DialogFragment {
	public static final String TAG = "ModulePickerFragment";

	private static final String ARG_SELECTED_MODULE_ID = "selectedModuleId";

	private OnPickedModuleListener mListener;

	private ModuleAdapter mAdapter;
	private AbsListView mListView;
	private String mSelectedModuleId;

	private Realm mRealm;

	@SuppressWarnings("UnusedDeclaration")
	public static ModulePickerFragment newInstance(String selectedModuleId) {
		ModulePickerFragment fragment = new ModulePickerFragment();
		Bundle args = new Bundle();
		args.putString(ARG_SELECTED_MODULE_ID, selectedModuleId);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Mandatory empty constructor for the fragment manager to instantiate the
	 * fragment (e.g. upon screen orientation changes).
	 */
	public ModulePickerFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Arguments are absent when the fragment was built with the plain constructor instead of
		// newInstance; the id then stays null.
		if (getArguments() != null) {
			mSelectedModuleId = getArguments().getString(ARG_SELECTED_MODULE_ID);
		}
		mRealm = Realm.getDefaultInstance();
		// The query follows the link to each row's group and keeps rows whose group has allGroup
		// set; findAllSorted with false sorts descending, so the highest position comes first.
		RealmResults<Group2Module> moduleList = mRealm.where(Group2Module.class).equalTo("group.allGroup", true).findAllSorted("position", false);
		Log.v("ModulePickerFragment", "has "+moduleList.size()+" modules in total");
		// Passing true makes the adapter refresh itself when the Realm data changes, which relies
		// on mRealm staying open until onDestroy.
		mAdapter = new ModuleAdapter(getActivity(), R.layout.module_picker_item, moduleList, true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_module_picker, container, false);
		getDialog().setTitle(R.string.title_module_picker);
		// Set the adapter
		mListView = (AbsListView) view.findViewById(android.R.id.list);
		// Set the empty view
		mListView.setEmptyView(view.findViewById(android.R.id.empty));
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// selection happens via the row's select button; only warn about index 16 modules here
				Module module = mAdapter.getItem(position).getModule();
				if (module.getCodeType() == Module.TYPE_LEARNCODE && module.getLearnIndex().equals("16")) {
					Toast.makeText(getActivity(), R.string.timers_cannot_select_16, Toast.LENGTH_LONG).show();
				}
			}
		});

		return view;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The host must implement OnPickedModuleListener; otherwise attaching fails at once
			// with a ClassCastException naming the activity.
			mListener = (OnPickedModuleListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Cleared so the fragment holds no reference to an activity that is going away.
		mListener = null;
	}

	@Override
	@SuppressWarnings("unchecked")
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the getDefaultInstance call in onCreate.
		mRealm.close();
	}



	private void selectedModule(int position) {
		// The module is looked up by row position when the click happens, so it follows the
		// current contents of the live results.
		Module module = mAdapter.getItem(position).getModule();
		if (module.getCodeType() == Module.TYPE_LEARNCODE && module.getLearnIndex().equals("16")) {
			Toast.makeText(getActivity(), "bla", Toast.LENGTH_SHORT).show();
		}
		else {
			// Only modules other than learn-code index "16" reach the listener, after which the
			// dialog closes itself.
			mListener.onPickedModule(this, module);
			this.dismiss();
		}
	}




	/**
	 * This interface must be implemented by activities that contain this
	 * fragment to allow an interaction in this fragment to be communicated
	 * to the activity and potentially other fragments contained in that
	 * activity.
	 * <p/>
	 */
	public interface OnPickedModuleListener {
		public void onPickedModule(ModulePickerFragment fragment, Module module);
	}


	/**
	 * An adapter to feed the listview with the modules of the all-group.
	 * Anything within the RealmResults will be automatically updated.
	 */
	public class ModuleAdapter extends RealmBaseAdapter<Group2Module> implements ListAdapter {
		public ModuleAdapter(Context context, int layout, RealmResults<Group2Module> realmResults, boolean automaticUpdate) {
			super(context, realmResults, automaticUpdate);
		}
		public RealmResults<Group2Module> getRealmResults() {
			return realmResults;
		}
		@Override
		public View getView(final int position, View view, ViewGroup viewGroup) {
			// Rows are read straight from the live results, so a position here matches getItem in
			// the click handlers.
			Group2Module g2m = realmResults.get(position);
			Module module = g2m.getModule();
			ModuleItemViewHolder holder;
			// A recycled row keeps its holder in the view tag, so the findViewById lookups run
			// only once per inflated row.
			if (view == null) {
				view = inflater.inflate(R.layout.module_picker_item, viewGroup, false);
				holder = new ModuleItemViewHolder(view);
				view.setTag(holder);
			}
			else {
				holder = (ModuleItemViewHolder) view.getTag();
			}

			// The select listener is set on every bind because a recycled view still carries the
			// listener for the position it showed before.
			holder.loadModule(module)
					.setOnSelectClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							selectedModule(position);
						}
					});

			return view;
		}
	}

	/**
	 * Holds the child views of one module row and fills them from a Module; loadModule and
	 * setOnSelectClickListener return the holder so calls can be chained, as getView does.
	 */
	public static class ModuleItemViewHolder {
		ImageView icon;
		TextView label;
		TextView code;
		Button select;
		View overlay;
		public View root;

		public ModuleItemViewHolder(View view) {
			root = view;
			icon = (ImageView) view.findViewById(R.id.module_icon);
			label = (TextView) view.findViewById(R.id.module_label);
			code = (TextView) view.findViewById(R.id.module_code);
			select = (Button) view.findViewById(R.id.select);
			overlay = view.findViewById(R.id.overlay);
		}

		public ModuleItemViewHolder loadModule(Module module) {
			icon.setImageDrawable(module.getImage().getDrawable());

			// A module with an empty label falls back to its device's name, drawn in gray instead
			// of black.
			if (module.getLabel().length() > 0) {
				label.setText(module.getLabel());
				label.setTextColor(COLOR_NAME_SET);
			} else {
				label.setText(module.getDevice().getName());
				label.setTextColor(COLOR_NAME_NOT_SET);
			}

			code.setText(Module.getCodeString(module));

			// Both branches set the overlay and button visibility explicitly, since a recycled row
			// may still show the state of another module.
			if (module.getCodeType() == Module.TYPE_LEARNCODE && module.getLearnIndex().equals("16")) {
				overlay.setVisibility(View.VISIBLE);
				select.setVisibility(View.GONE);
			}
			else {
				overlay.setVisibility(View.GONE);
				select.setVisibility(View.VISIBLE);
			}
			return this;
		}

		public ModuleItemViewHolder setOnSelectClickListener(View.OnClickListener onSelectClickListener) {
			select.setOnClickListener(onSelectClickListener);
			return this;
		}

		/**
		 * Opaque ARGB colors: black for a module's own label, gray for the device-name fallback.
		 */
		private static final int COLOR_NAME_SET = 0xFF000000;
		private static final int COLOR_NAME_NOT_SET = 0xFF888888;
	}

}
