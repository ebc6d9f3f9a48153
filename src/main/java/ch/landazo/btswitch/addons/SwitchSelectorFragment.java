/*
 * Shows a dialog listing the paired Bluetooth gateways and hands the tapped gateway to the hosting
 * activity before closing. The list is fetched and ordered once in onCreate into an ArrayAdapter
 * whose rows show each device name, and onCreateView binds that adapter to the layout's list. The
 * activity is captured as the listener in onAttach and released in onDetach. A Realm instance
 * opened in onCreate is closed in onDestroy.
 */
package ch.landazo.btswitch.addons;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import ch.landazo.btswitch.R;
import ch.landazo.btswitch.services.bt.BTGateway;

import io.realm.Realm;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A simple {@link DialogFragment} subclass listing the paired gateways.
 * Use the {@link SwitchSelectorFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class SwitchSelectorFragment extends DialogFragment {
    public static final String TAG = "SwitchSelector";

    private ViewHolder mViewHolder;
    private GatewayAdapter mAdapter;

    private Realm mRealm;

    /**
     * Set in onAttach and cleared in onDetach, so item clicks reach the activity only while the
     * fragment is attached.
     */
    private OnSelectedSwitchListener mListener;

    public interface OnSelectedSwitchListener {
        void onSelectedSwitch(BTGateway.Gateway gateway);
    }

    public SwitchSelectorFragment() {
    }

    public static SwitchSelectorFragment newInstance() {
        SwitchSelectorFragment fragment = new SwitchSelectorFragment();
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The hosting activity must implement OnSelectedSwitchListener; otherwise attaching
            // fails with a ClassCastException carrying the activity's string form.
            mListener = (OnSelectedSwitchListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mRealm = Realm.getDefaultInstance();

        List<BTGateway.Gateway> list = BTGateway.getInstance().getPairedGateways();
        // Connected gateway first, the rest by device name
        Collections.sort(list, new Comparator<BTGateway.Gateway>() {
            @Override
            public int compare(BTGateway.Gateway lhs, BTGateway.Gateway rhs) {
                // A connected lhs sorts first, and otherwise a connected rhs does. For "Kitchen"
                // connected with "Attic" and "Garage" not connected, the order is Kitchen, Attic,
                // Garage.
                if (lhs.isConnected()) {
                    return -1;
                } else if (rhs.isConnected()) {
                    return 1;
                }
                // String.compareTo compares UTF-16 code units, so the order is case sensitive:
                // "Garage" sorts before "attic".
                return lhs.getDevice().getName().compareTo(rhs.getDevice().getName());
            }
        });
        // The adapter receives an array made from the sorted list at creation time, so gateways
        // paired later appear only when the fragment is created again.
        mAdapter = new GatewayAdapter(getActivity(), R.layout.addon_switch_selector_item, list.toArray(new BTGateway.Gateway[0]));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getDialog is non-null only when the fragment is shown as a dialog, so this fragment must
        // be shown that way.
        getDialog().setTitle(R.string.switch_selector_title);

        mViewHolder = new ViewHolder(inflater.inflate(R.layout.addon_switch_selector, container, false));

        mViewHolder.list.setAdapter(mAdapter);
        mViewHolder.list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // dismiss follows the callback, so the dialog closes only after the listener has
                // received the chosen gateway.
                mListener.onSelectedSwitch(mAdapter.getItem(position));
                dismiss();
            }
        });

        return mViewHolder.root;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mRealm.close();
    }

    private class GatewayAdapter extends ArrayAdapter<BTGateway.Gateway> {

        public GatewayAdapter(Context context, int resource, BTGateway.Gateway[] objects) {
            super(context, resource, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ListItemViewHolder vh;
            // A new row view gets its holder stored as the tag; a recycled row reuses that holder
            // and skips findViewById.
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.addon_switch_selector_item, parent, false);
                vh = new ListItemViewHolder(convertView);
                convertView.setTag(vh);
            } else {
                vh = (ListItemViewHolder) convertView.getTag();
            }

            BTGateway.Gateway gateway = getItem(position);

            vh.name.setText(gateway.getDevice().getName());

            return convertView;
        }

        private class ListItemViewHolder {
            View root;
            TextView name;

            public ListItemViewHolder(View view) {
                root = view;

                name = (TextView) view.findViewById(R.id.name);
            }
        }
    }

    private class ViewHolder {
        View root;
        AbsListView list;

        public ViewHolder(View rootView) {
            root = rootView;

            // The inflated layout must contain an AbsListView with id android.R.id.list.
            list = (AbsListView) rootView.findViewById(android.R.id.list);
        }
    }
}
