package com.weldevia.autovumobile;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.Map;

/**
 * Joins several adapters into one list. Each section starts with a header row showing its key,
 * in the map's order, followed by the section adapter's rows. Headers cannot be clicked. Rows are
 * delegated to their section adapter with the position inside that section, and getItem returns
 * the section adapter's item.
 */
public class GroupedAdapter extends BaseAdapter {
    private static final int HEADER_VIEW_TYPE = 0;

    private final Map<String, ? extends ListAdapter> sections;
    private final int headerLayout;

    /**
     * @param sections Section adapters by header text.
     * @param headerLayout Header row layout; its android.R.id.text1 text view shows the key.
     */
    public GroupedAdapter(Map<String, ? extends ListAdapter> sections, int headerLayout) {
        this.sections = sections;
        this.headerLayout = headerLayout;
    }

    @Override
    public int getCount() {
        int count = 0;
        for (ListAdapter section : sections.values())
            count += 1 + section.getCount();
        return count;
    }

    /**
     * Returns the header text for a header row, otherwise the section adapter's item.
     */
    @Override
    public Object getItem(int position) {
        for (Map.Entry<String, ? extends ListAdapter> section : sections.entrySet()) {
            if (position == 0)
                return section.getKey();
            if (position <= section.getValue().getCount())
                return section.getValue().getItem(position - 1);
            position -= 1 + section.getValue().getCount();
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * One type for headers, then each section's own types in turn.
     */
    @Override
    public int getViewTypeCount() {
        int count = 1;
        for (ListAdapter section : sections.values())
            count += section.getViewTypeCount();
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        int typeOffset = 1;
        for (ListAdapter section : sections.values()) {
            if (position == 0)
                return HEADER_VIEW_TYPE;
            if (position <= section.getCount()) {
                int type = section.getItemViewType(position - 1);
                return type < 0 ? type : typeOffset + type;
            }
            position -= 1 + section.getCount();
            typeOffset += section.getViewTypeCount();
        }
        return IGNORE_ITEM_VIEW_TYPE;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        for (ListAdapter section : sections.values()) {
            if (position == 0)
                return false;
            if (position <= section.getCount())
                return section.isEnabled(position - 1);
            position -= 1 + section.getCount();
        }
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        for (Map.Entry<String, ? extends ListAdapter> section : sections.entrySet()) {
            if (position == 0) {
                View header = convertView != null ? convertView
                        : LayoutInflater.from(parent.getContext()).inflate(headerLayout, parent, false);
                ((TextView) header.findViewById(android.R.id.text1)).setText(section.getKey());
                return header;
            }
            if (position <= section.getValue().getCount())
                return section.getValue().getView(position - 1, convertView, parent);
            position -= 1 + section.getValue().getCount();
        }
        return null;
    }
}
