/*
 * Shows an array of Player objects as a list of checkboxes and tracks which ones the user has
 * selected. Each Player's checked flag lives in mAllStatuses, and the selected players, in the
 * order they were selected, live in mActiveSpeakers. getView's checkbox listener, enableAll and
 * disableAll each update both structures together. Only the checkbox listener calls
 * notifyDataSetChanged, so after enableAll or disableAll the caller must refresh the list for rows
 * to show the new state.
 */
package co.renvivex.bralelix;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.HashMap;

import bralelix.renvivex.backend2.sonosControl.model.Player;

public class PlayerListAdapter extends ArrayAdapter<Player> {
    Context mContext;
    private HashMap<Integer, CheckBox> mAllCheckboxes = new HashMap<>();
    /**
     * Checked flag per player. A player with no entry keeps the layout's default checkbox state in
     * getView.
     */
    private HashMap<Player, Boolean> mAllStatuses = new HashMap<>();

    /**
     * Selected players without duplicates, in selection order.
     */
    private ArrayList<Player> mActiveSpeakers = new ArrayList<>();

    private Player[] mPlayers;
    private final ListView mListView;

    public PlayerListAdapter(@NonNull Context context, int resource, @NonNull Player[] players, ListView listView) {
        super(context, resource, players);
        mPlayers = players;
        mContext = context;
        mListView = listView;
    }

    /**
     * Returns the adapter's own list, so the caller sees later changes, and any change it makes
     * affects the adapter.
     */
    public ArrayList<Player> getActiveSpeakers() {
        return mActiveSpeakers;
    }

    public Player[] getAllSpeakers() {
        return mPlayers;
    }

    public void enableAll() {
        for (Player p : mPlayers) {
            mAllStatuses.put(p, true);
            if (!mActiveSpeakers.contains(p)) {
                mActiveSpeakers.add(p);
            }
        }
    }

    public void disableAll() {
        for (Player p : mPlayers) {
            mAllStatuses.put(p, false);
            mActiveSpeakers.remove(p);
        }
    }

    @Override
    public boolean isEmpty() {
        return mPlayers.length == 0;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public boolean isEnabled(int i) {
        return true;
    }

    @Override
    public int getCount() {
        return mPlayers.length;
    }

    @Override
    public Player getItem(int i) {
        return mPlayers[i];
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A fresh row is inflated on every call and convertView is never reused, so each row's
        // listener is bound only to its own position.
        View view = View.inflate(mContext, R.layout.item_new_intercom_list, null);
        CheckBox checkBox = view.findViewById(R.id.text_room_name);
        if (mAllStatuses.containsKey(getItem(position))) {
            // State is restored before any listener is attached, so this setChecked cannot trigger
            // the listener's update and notifyDataSetChanged.
            checkBox.setChecked(mAllStatuses.get(getItem(position)));
        }
        checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                mAllStatuses.put(getItem(position), true);
                if (!mActiveSpeakers.contains(getItem(position)))
                    mActiveSpeakers.add(getItem(position));
                notifyDataSetChanged();
            } else {
                mActiveSpeakers.remove(getItem(position));
                mAllStatuses.put(getItem(position), false);
                notifyDataSetChanged();
            }
        });
        checkBox.setText(getItem(position).getName());
        view.setMinimumHeight(120);

        return view;
    }

    @Override
    public int getItemViewType(int i) {
        return 0;
    }

    @Override
    public int getViewTypeCount() { return 1; }
}
