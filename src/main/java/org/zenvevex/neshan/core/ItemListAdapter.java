package org.zenvevex.neshan.core;

import android.widget.BaseAdapter;

import java.util.List;

/**
 * A list adapter over a live list: getItems returns the list itself, so rows may remove entries.
 */
public abstract class ItemListAdapter<T> extends BaseAdapter {

    private List<T> items;

    public ItemListAdapter(List<T> items) {
        this.items = items;
    }

    public List<T> getItems() {
        return items;
    }

    public void setItems(List<T> items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
