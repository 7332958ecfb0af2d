/*
 * Adapter for a sectioned settings list that passes the groups to SectionSelector and implements
 * the holder creation and binding hooks it declares. Parent rows come from list_info_item_parent
 * and child rows from list_info_item_child.
 */
package de.nortebex.app.expandable;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.nortebex.app.R;
import de.nortebex.app.expandable.model.ExpandableData;
import de.nortebex.app.expandable.model.SettingsItem;
import de.nortebex.app.expandable.model.SettingsSection;
import de.nortebex.app.expandable.view.ChildViewHolder;
import de.nortebex.app.expandable.view.ParentViewHolder;

import java.util.List;

public class SectionAdapter extends SectionSelector<ParentViewHolder, ChildViewHolder> {

    private LayoutInflater inflater;

    public SectionAdapter(Context context, List<? extends ExpandableData> groups) {
        super(groups);
        // One inflater is taken from the context and reused for every row.
        inflater = LayoutInflater.from(context);
    }

    @Override
    public ChildViewHolder onCreateChildViewHolder(ViewGroup parent) {
        View view = inflater.inflate(R.layout.list_info_item_child, parent, false);
        return new ChildViewHolder(view);
    }

    @Override
    public void onBindChildViewHolder(ChildViewHolder holder, int flatPosition, Object model) {
        // Child models must be SettingsItem instances; any other type fails this cast with a
        // ClassCastException.
        SettingsItem settingsItem = (SettingsItem) model;
        holder.bindText(settingsItem.getText());
    }

    @Override
    public void onBindGroupViewHolder(ParentViewHolder holder, int flatPosition, int positionInSection, ExpandableData data) {
        // Groups must be SettingsSection instances; the holder receives the section's own index,
        // the position within its section and the title.
        SettingsSection settingsSection = (SettingsSection) data;
        holder.bind(settingsSection.getIndex(), positionInSection, settingsSection.getTitle());
    }

    @Override
    public ParentViewHolder onCreateGroupViewHolder(ViewGroup parent) {
        View view = inflater.inflate(R.layout.list_info_item_parent, parent, false);
        return new ParentViewHolder(view);
    }
}
