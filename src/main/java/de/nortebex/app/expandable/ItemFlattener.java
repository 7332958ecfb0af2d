/*
 * Turns a list of groups into one flat list for display: each group becomes an ExpandableGroup
 * entry followed, when expandable, by its items. An expandable group with three items plus a
 * non-expandable group give five entries: group, three children, group.
 */
package de.nortebex.app.expandable;

import de.nortebex.app.expandable.model.ExpandableData;
import de.nortebex.app.expandable.model.ExpandableGroup;

import java.util.ArrayList;
import java.util.List;

public class ItemFlattener {
    public static List<Object> flatten(List<? extends ExpandableData> data) {
        List<Object> items = new ArrayList<>();
        for (int i = 0, n = data.size(); i < n; i++) {
            ExpandableData group = data.get(i);
            ExpandableGroup groupItems = new ExpandableGroup(group);
            items.add(groupItems);
            // Expanded groups contribute their children directly after the group entry
            if (groupItems.isExpandable()) {
                groupItems.setExpanded(true);
                for (int j = 0, z = groupItems.getItems().size(); j < z; j++) {
                    items.add(groupItems.getItems().get(j));
                }
            }
        }

        return items;
    }
}
