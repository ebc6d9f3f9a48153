/*
 * Shows the stored timers as a list sorted by position, highest first, and lets the user open,
 * delete or reorder them. A Realm instance opened in onCreate feeds a RealmBaseAdapter subclass
 * that draws each timer's name, module, on and off times, weekdays and flags. When the list view
 * is a DragSortListView, the same adapter handles drops by rewriting position values. Taps and the
 * Edit context item open TimerDetailsActivity in edit mode. Delete removes the timer, re-queries
 * the list and asks the host, through OnTimerListListener, to resync timers.
 */
package ch.landazo.btswitch.controllers.timers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.style.ForegroundColorSpan;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.TextView;

import ch.landazo.btswitch.MainActivity;
import ch.landazo.btswitch.R;
import ch.landazo.btswitch.models.module.Module;
import ch.landazo.btswitch.models.timer.Timer;
import ch.landazo.btswitch.models.timer.Weekday;
import ch.landazo.btswitch.views.Styler;

import com.mobeta.android.dslv.DragSortListView;

import io.realm.Realm;
import io.realm.RealmBaseAdapter;
import io.realm.RealmResults;

public class TimerListFragment extends Fragment implements AdapterView.OnItemClickListener {
    /**
     * Context-menu item ids; they only need to differ from each other so onContextItemSelected can
     * tell the items apart.
     */
    private static final int ACTION_EDIT = 30401;
    private static final int ACTION_DELETE = 30402;

    public static final String TAG = "TimerListFragment";

    /**
     * This is the host activity cast in onAttach and cleared in onDetach; deletions use it to ask
     * for a timer sync.
     */
    private OnTimerListListener mListener;

    private AbsListView mListView;
    private TimerAdapter mAdapter;

    private Realm mRealm;

    public static TimerListFragment newInstance() {
        TimerListFragment fragment = new TimerListFragment();
        return fragment;
    }

    public TimerListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This instance backs the adapter's results and the delete and drop transactions, and it
        // is closed in onDestroy.
        mRealm = Realm.getDefaultInstance();

        // The false flag sorts by position in descending order, so the timer with the highest
        // position is listed first; updateTimerList and drop use the same order.
        RealmResults<Timer> timerList = mRealm.where(Timer.class).findAllSorted("position", false);

        // The last argument turns on automatic updates, letting the adapter refresh when Realm
        // data changes.
        mAdapter = new TimerAdapter(getActivity(), R.layout.timer_list_item, timerList, true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_timer, container, false);

        mListView = (AbsListView) view.findViewById(android.R.id.list);
        mListView.setAdapter(mAdapter);
        // The empty view is shown in place of the list when the adapter has no timers.
        mListView.setEmptyView(view.findViewById(android.R.id.empty));

        if (mListView instanceof DragSortListView) {
            DragSortListView dslv = (DragSortListView) mListView;
            // Drag-and-drop reordering is wired up only when the layout provides a
            // DragSortListView; a plain AbsListView still shows the list but cannot reorder it.
            dslv.setDropListener(mAdapter);
        }
        mListView.setOnItemClickListener(this);

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host must implement OnTimerListListener, otherwise attaching throws a
            // ClassCastException.
            mListener = (OnTimerListListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The list is re-queried on every resume, so edits made in TimerDetailsActivity show up on
        // return.
        updateTimerList();
        // The context menu is registered here and unregistered in onPause, so it only works while
        // the fragment is in the foreground.
        registerForContextMenu(mListView);
    }

    @Override
    public void onPause() {
        super.onPause();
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
        mRealm.close();
    }

    public void updateTimerList() {
        RealmResults<Timer> timerList = mRealm.where(Timer.class).findAllSorted("position", false);
        // A fresh query replaces the adapter's results, keeping the same descending position order
        // as onCreate.
        mAdapter.updateRealmResults(timerList);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        if (v.getId() == android.R.id.list) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            Timer timer = mAdapter.getItem(info.position);
            // A header title is set only for timers with a non-empty label; unnamed timers get a
            // menu with no header.
            if (timer.getLabel().length() != 0) {
                menu.setHeaderTitle(timer.getLabel());
            }
            // Both item titles are styled as icons through Styler, with the Delete icon colored
            // red, and the plain resource string serves as the condensed title.
            menu.add(Menu.NONE, ACTION_EDIT, Menu.NONE,
                    Styler.fromResource(getActivity(), R.string.action_edit_ic)
                            .iconify()
                            .get())
                    .setTitleCondensed(getResources().getString(R.string.action_edit_ic));
            menu.add(Menu.NONE, ACTION_DELETE, Menu.NONE,
                    Styler.fromResource(getActivity(), R.string.action_delete_ic)
                            .iconify(new ForegroundColorSpan(Color.RED))
                            .get())
                    .setTitleCondensed(getResources().getString(R.string.action_delete_ic));
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu info holds the adapter position of the long-pressed row, which both cases use
        // to find the timer.
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        switch (item.getItemId()) {
            case ACTION_EDIT: {
                Timer timer = mAdapter.getItem(info.position);
                startTimerEditActivity(timer);
                return true;
            }
            case ACTION_DELETE: {
                Timer timer = mAdapter.getItem(info.position);
                // The removal must run inside a Realm write transaction.
                mRealm.beginTransaction();
                timer.removeFromRealm();
                mRealm.commitTransaction();
                // After the delete the list is re-queried and the host is asked to sync, so the
                // removed timer is dropped from the uploaded set too.
                updateTimerList();
                mListener.requireTimerSync();
                return true;
            }
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Tapping a row opens the same edit screen as the Edit context item.
        startTimerEditActivity(mAdapter.getItem(position));
    }

    public void startTimerEditActivity(Timer timer) {
        Intent intent = new Intent(getActivity(), TimerDetailsActivity.class);
        intent.putExtra(TimerDetailsActivity.EXTRA_ACTION, TimerDetailsActivity.ACTION_EDIT);
        intent.putExtra(TimerDetailsActivity.EXTRA_TIMER_ID, timer.getId());
        // The edit screen is started for a result, using MainActivity.RESULT_AUTOSYNCTIMERS as the
        // request code.
        startActivityForResult(intent, MainActivity.RESULT_AUTOSYNCTIMERS);
    }

    /**
     * Callback the host activity must implement so the fragment can ask for timers to be
     * re-uploaded after a change.
     */
    public interface OnTimerListListener {
        void requireTimerSync();
    }

    /**
     * Serves as both the list adapter and the drag-sort drop listener, sharing the fragment's
     * Realm and its position-sorted results.
     */
    public class TimerAdapter extends RealmBaseAdapter<Timer> implements ListAdapter, DragSortListView.DropListener {

        public TimerAdapter(Context context, int liResource, RealmResults<Timer> realmResults, boolean automaticUpdate) {
            super(context, realmResults, automaticUpdate);
        }

        public RealmResults<Timer> getRealmResults() {
            // Exposes the underlying results so drop can re-sort them after it rewrites positions.
            return realmResults;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            Timer timer = realmResults.get(position);
            Module module = timer.getModule();

            // Recycled rows reuse the ViewHolder stored in their tag; only new rows are inflated
            // and have their child views looked up.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.timer_list_item, parent, false);
                viewHolder = new ViewHolder(convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // A timer with an empty label shows a placeholder string in gray instead of black.
            if (timer.getLabel().length() > 0) {
                viewHolder.label.setText(timer.getLabel());
                viewHolder.label.setTextColor(ViewHolder.COLOR_NAME);
            } else {
                viewHolder.label.setText(R.string.timer_no_name);
                viewHolder.label.setTextColor(ViewHolder.COLOR_NO_NAME);
            }

            // The module label is used when it is non-empty; otherwise the row shows the module's
            // device name in gray.
            if (module != null && module.getLabel().length() > 0) {
                viewHolder.moduleLabel.setText(module.getLabel());
                viewHolder.moduleLabel.setTextColor(ViewHolder.COLOR_NAME);
            } else {
                viewHolder.moduleLabel.setText(module.getDevice().getName());
                viewHolder.moduleLabel.setTextColor(ViewHolder.COLOR_NO_NAME);
            }

            // The first call fills the on column and the second the off column; for example, an on
            // time of 7 hours and 5 minutes is shown as "7:05".
            viewHolder
                    .setTime(true, timer.isTurnsOn(), timer.getOnHour(), timer.getOnMinute())
                    .setTime(false, timer.isTurnsOff(), timer.getOffHour(), timer.getOffMinute());

            viewHolder
                    .setDayEnabled(Weekday.MONDAY, Timer.getActiveWeekday(timer, Weekday.MONDAY))
                    .setDayEnabled(Weekday.TUESDAY, Timer.getActiveWeekday(timer, Weekday.TUESDAY))
                    .setDayEnabled(Weekday.WEDNESDAY, Timer.getActiveWeekday(timer, Weekday.WEDNESDAY))
                    .setDayEnabled(Weekday.THURSDAY, Timer.getActiveWeekday(timer, Weekday.THURSDAY))
                    .setDayEnabled(Weekday.FRIDAY, Timer.getActiveWeekday(timer, Weekday.FRIDAY))
                    .setDayEnabled(Weekday.SATURDAY, Timer.getActiveWeekday(timer, Weekday.SATURDAY))
                    .setDayEnabled(Weekday.SUNDAY, Timer.getActiveWeekday(timer, Weekday.SUNDAY));

            // Repeat and security are shown as the same enabled or disabled colors that the
            // weekday labels use.
            if (timer.isRepeatEnabled()) {
                viewHolder.repeat.setTextColor(ViewHolder.COLOR_DAY_ENABLED);
            } else {
                viewHolder.repeat.setTextColor(ViewHolder.COLOR_DAY_DISABLED);
            }

            if (timer.isSecurityEnabled()) {
                viewHolder.security.setTextColor(ViewHolder.COLOR_DAY_ENABLED);
            } else {
                viewHolder.security.setTextColor(ViewHolder.COLOR_DAY_DISABLED);
            }

            // Rows whose module is a learn-code module with learn index "16" get the attention
            // background; this is the same case that stops a sync in TimerListActivity.
            if(module.getCodeType() == Module.TYPE_LEARNCODE
                    && module.getLearnIndex().equals("16")) {
                viewHolder.root.setBackgroundColor(getResources().getColor(R.color.ColorBackgroundAttention));
            } else {
                viewHolder.root.setBackgroundColor(getResources().getColor(R.color.ColorTransparent));
            }

            return convertView;
        }

        @Override
        public void drop(int from, int to) {
            // Dropping a row on its own place changes nothing, so no transaction is opened.
            if (from == to) {
                return;
            }

            // d is +1 when moving down the list and -1 when moving up. For example, from 4 to 1
            // gives d = -1, so the loop runs with i = 4, 3 and 2 and swaps with items 3, 2 and 1
            // in turn.
            int d = (int) Math.signum(to - from);

            mRealm.beginTransaction();
            // The moved item is bubbled one step at a time by swapping position values with each
            // neighbour. For example, moving from 1 to 3 swaps it with 2, then with 3. All swaps
            // happen in one transaction.
            Timer fromT = mAdapter.getItem(from);
            for (int i = from; i != to; i += d) {
                Timer toT = mAdapter.getItem(i + d);
                int swap = fromT.getPosition();
                fromT.setPosition(toT.getPosition());
                toT.setPosition(swap);
            }
            mRealm.commitTransaction();

            // The results are re-sorted by position in descending order, so the list reflects the
            // swapped position values.
            mAdapter.getRealmResults().sort("position", false);
        }

        private class ViewHolder {
            View root;
            TextView    label;
            TextView    moduleLabel;
            TextView    onLabel, onTime;
            TextView    offLabel, offTime;
            TextView    security;
            TextView    repeat;
            TextView    monday, tuesday, wednesday, thursday, friday, saturday, sunday;

            /**
             * These are ARGB colors: black for real names, gray for placeholder names, and dark
             * versus light gray for enabled versus disabled times, days and flags.
             */
            private static final int COLOR_NAME = 0xFF000000;
            private static final int COLOR_NO_NAME = 0xFF888888;
            private static final int COLOR_TIME_ENABLED = 0xFF444444;
            private static final int COLOR_TIME_DISABLED = 0xFFCCCCCC;

            private static final int COLOR_DAY_ENABLED = 0xFF444444;
            private static final int COLOR_DAY_DISABLED = 0xFFCCCCCC;

            private static final float ALPHA_ENABLED = 1.0f;
            private static final float ALPHA_DISABLED = 0.1f;

            ViewHolder(View root) {
                this.root = root;
                label = (TextView) root.findViewById(R.id.label);
                moduleLabel = (TextView) root.findViewById(R.id.module_label);
                onLabel = (TextView) root.findViewById(R.id.on_label);
                onTime = (TextView) root.findViewById(R.id.on_time);
                offLabel = (TextView) root.findViewById(R.id.off_label);
                offTime = (TextView) root.findViewById(R.id.off_time);
                security = (TextView) root.findViewById(R.id.security);
                repeat = (TextView) root.findViewById(R.id.repeat);
                monday = (TextView) root.findViewById(R.id.monday);
                tuesday = (TextView) root.findViewById(R.id.tuesday);
                wednesday = (TextView) root.findViewById(R.id.wednesday);
                thursday = (TextView) root.findViewById(R.id.thursday);
                friday = (TextView) root.findViewById(R.id.friday);
                saturday = (TextView) root.findViewById(R.id.saturday);
                sunday = (TextView) root.findViewById(R.id.sunday);
            }

            /**
             * The onOrOff flag picks the on pair of views when true and the off pair when false,
             * so one method serves both columns.
             */
            public ViewHolder setTime(boolean onOrOff, boolean enabled, int hour, int minute) {
                TextView label = onOrOff ? onLabel : offLabel;
                TextView time = onOrOff ? onTime : offTime;

                if (enabled) {
                    label.setTextColor(COLOR_TIME_ENABLED);
                    // Minutes are padded to two digits but hours are not, so 9 hours and 0 minutes
                    // becomes "9:00".
                    time.setText(String.format("%d:%02d", hour, minute));
                    time.setVisibility(View.VISIBLE);
                } else {
                    label.setTextColor(COLOR_TIME_DISABLED);
                    // INVISIBLE rather than GONE hides the time but keeps its space, so disabled
                    // rows line up with enabled ones.
                    time.setVisibility(View.INVISIBLE);
                }

                return this;
            }

            public ViewHolder setDayEnabled(Weekday weekday, boolean enabled) {
                TextView day = null;
                // Each Weekday value is mapped to its own label view, and the label's color then
                // shows whether the timer runs on that day.
                switch (weekday) {
                    case MONDAY:
                        day = monday;
                        break;
                    case TUESDAY:
                        day = tuesday;
                        break;
                    case WEDNESDAY:
                        day = wednesday;
                        break;
                    case THURSDAY:
                        day = thursday;
                        break;
                    case FRIDAY:
                        day = friday;
                        break;
                    case SATURDAY:
                        day = saturday;
                        break;
                    case SUNDAY:
                        day = sunday;
                        break;
                }
                if (enabled) {
                    day.setTextColor(COLOR_DAY_ENABLED);
                } else {
                    day.setTextColor(COLOR_DAY_DISABLED);
                }
                return this;
            }
        }
    }
}
