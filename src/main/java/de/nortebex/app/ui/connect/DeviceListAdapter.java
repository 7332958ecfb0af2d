/*
 * Feeds a ListView with one row per lamp, showing the lamp's name and model text, in the order of
 * the list it holds.
 */
package de.nortebex.app.ui.connect;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import de.nortebex.app.R;
import de.nortebex.app.ble2.BleLamp;

import java.util.List;

/**
 * One row per found lamp, in the order of the list given, with the lamp's name and model text.
 */
public class DeviceListAdapter extends BaseAdapter {
    private Context context;
    private List<BleLamp> devices;

    /**
     * Keeps the list it is given by reference, so later changes to that list appear only after
     * notifyDataSetChanged.
     */
    public DeviceListAdapter(Context context, List<BleLamp> devices) {
        this.context = context;
        this.devices = devices;
    }

    public void setDevices(List<BleLamp> devices) {
        // Swapping the list and notifying makes the ListView ask for counts and rows again from
        // the new list.
        this.devices = devices;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return devices.size();
    }

    @Override
    public Object getItem(int i) {
        return devices.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is the row position, so ids are not stable when setDevices swaps the list.
        return i;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        // Reuses a recycled row when the ListView offers one and inflates otherwise. Both texts
        // are set either way, so values from an earlier lamp don't linger.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.list_item_device, viewGroup, false);
        }
        BleLamp lamp = devices.get(position);
        ((TextView) view.findViewById(R.id.device_name)).setText(lamp.getLampName());
        ((TextView) view.findViewById(R.id.device_model)).setText(lamp.getDisplayName());
        return view;
    }
}
