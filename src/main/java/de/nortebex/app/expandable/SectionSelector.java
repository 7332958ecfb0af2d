/*
 * Presents groups and their child items as one flat adapter list, in which each open group's items
 * follow its row directly. The constructor flattens the data once and records every group, in flat
 * order, as the section list. The listener, saveState and restoreState all use indices into that
 * section list. Clicks on group rows arrive through ToggleListener as flat positions. onExpanded
 * and collapseSection splice the children into or out of the flat list and send matching insert or
 * remove notices, so RecyclerView positions stay in step with the list.
 */
package de.nortebex.app.expandable;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import de.nortebex.app.expandable.model.ExpandableData;
import de.nortebex.app.expandable.model.ExpandableGroup;
import de.nortebex.app.expandable.view.ToggleViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter over the flat list of groups and the items of the open ones. A click on a group row
 * opens or closes it; the listener gets the group's position among the groups.
 */
public abstract class SectionSelector<P extends ToggleViewHolder, C extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ToggleViewHolder.ToggleListener {

    /**
     * Returned by getItemViewType; only the group type gets the click wiring in
     * onCreateViewHolder.
     */
    private static final int TYPE_GROUP = 0;
    private static final int TYPE_CHILD = 1;
    /**
     * Bundle key under which saveState puts one boolean per section and restoreState reads them
     * back.
     */
    private static final String EXPANDED_STATE = "expanded_sections";

    /**
     * Flat list that adapter positions index into; it is changed in place by addAll,
     * subList().clear() and clear(), so it must be the mutable list that ItemFlattener returns.
     */
    private List<Object> items;
    /**
     * Sections in flat order, filled once by the constructor and never reordered, so an index here
     * stays valid while rows open and close.
     */
    private List<ExpandableGroup> groups = new ArrayList<>();
    /**
     * May stay null; both click callbacks check it before use.
     */
    private SelectionListener selectionListener;

    public SectionSelector(List<? extends ExpandableData> data) {
        items = ItemFlattener.flatten(data);
        for (Object item : items) {
            if (item instanceof ExpandableGroup) {
                groups.add((ExpandableGroup) item);
            }
        }
    }

    public abstract P onCreateGroupViewHolder(ViewGroup parent);

    public abstract C onCreateChildViewHolder(ViewGroup parent);

    public abstract void onBindGroupViewHolder(P holder, int flatPosition, int positionInSection, ExpandableData data);

    public abstract void onBindChildViewHolder(C holder, int flatPosition, Object model);

    public void setSelectionListener(SelectionListener listener) {
        this.selectionListener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position) instanceof ExpandableGroup ? TYPE_GROUP : TYPE_CHILD;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_GROUP) {
            P holder = onCreateGroupViewHolder(parent);
            // Only group holders get this adapter as listener, so child rows never reach
            // onExpanded or onCollapsed.
            holder.bindClickListener();
            holder.setListener(this);
            return holder;
        }
        return onCreateChildViewHolder(parent);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Object item = items.get(position);
        if (item instanceof ExpandableGroup) {
            ExpandableGroup group = (ExpandableGroup) item;
            ((P) holder).setExpanded(group.isExpanded());
            // The last section's number is the group count: its row is the one without an arrow.
            onBindGroupViewHolder((P) holder, position, groups.size(), group.getData());
        } else {
            onBindChildViewHolder((C) holder, position, item);
        }
    }

    @Override
    public void onExpanded(int position) {
        // The cast holds because only group rows report here. The section index comes from groups,
        // so it does not shift when rows above are opened or closed.
        ExpandableGroup group = (ExpandableGroup) items.get(position);
        int index = groups.indexOf(group);
        // An already open group only reports the click again and does not insert its items a
        // second time.
        if (!group.isExpanded()) {
            group.setExpanded(true);
            // Children go right after the group row: a group at position 2 with one item adds that
            // item at 3 and notifies one insert at 3.
            items.addAll(position + 1, group.getItems());
            notifyItemRangeInserted(position + 1, group.getItems().size());
        }
        if (selectionListener != null) {
            selectionListener.onSectionClick(index);
            // Expanding reports both a click and a selection, while collapsing reports only the
            // click.
            selectionListener.onSectionSelected(index);
        }
    }

    @Override
    public void onCollapsed(int position) {
        // An item that is not in groups gives -1, which then fails inside collapseSection at
        // groups.get.
        int index = groups.indexOf(items.get(position));
        collapseSection(index);
        if (selectionListener != null) {
            selectionListener.onSectionClick(index);
        }
    }

    /**
     * Takes a section index, not a flat position, and an out-of-range index throws. A section that
     * is already closed is left alone and sends no notice.
     */
    public void collapseSection(int index) {
        ExpandableGroup group = groups.get(index);
        if (group.isExpanded()) {
            int position = items.indexOf(group);
            group.setExpanded(false);
            // Removes exactly as many rows as the group has children, so getItems must keep its
            // size while the group is open. A group at 0 with one child clears only position 1.
            items.subList(position + 1, position + 1 + group.getItems().size()).clear();
            notifyItemRangeRemoved(position + 1, group.getItems().size());
            // Rebinds the group row so onBindViewHolder shows it as closed.
            notifyItemChanged(position);
        }
    }

    public void saveState(Bundle outState) {
        // One flag per section, in groups order, so restoreState can match them by index.
        boolean[] expanded = new boolean[groups.size()];
        for (int i = 0; i < expanded.length; i++) {
            expanded[i] = groups.get(i).isExpanded();
        }
        outState.putBooleanArray(EXPANDED_STATE, expanded);
    }

    public void restoreState(Bundle savedInstanceState) {
        boolean[] expanded = savedInstanceState.getBooleanArray(EXPANDED_STATE);
        // A Bundle without the key leaves the current rows unchanged.
        if (expanded == null) {
            return;
        }
        // Rebuilds the whole flat list from the saved flags, so the array needs at least one entry
        // per section; a shorter array throws.
        items.clear();
        for (int i = 0; i < groups.size(); i++) {
            ExpandableGroup group = groups.get(i);
            group.setExpanded(expanded[i]);
            items.add(group);
            if (expanded[i]) {
                items.addAll(group.getItems());
            }
        }
        // Every position after the first open group may have moved, so the adapter is reset
        // instead of notified by range.
        notifyDataSetChanged();
    }

    public interface SelectionListener {
        void onSectionClick(int index);

        void onSectionSelected(int index);
    }
}
