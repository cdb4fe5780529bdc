package com.renvaVia.adapter;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

/**
 * 将滚动轮数据包装成View
 */
public interface WheelViewAdapter {
	
    // Get count of items
    public int getItemsCount();
    
    // Get view for item
    public View getItem(int index, View convertView, ViewGroup parent);
    

    /**
     * Returns the view used where no item is at a position.
     */
    public View getEmptyItem(View convertView, ViewGroup parent);
    
    // Register observer that is notified when adapter changed
    public void registerDataSetObserver(DataSetObserver observer);
    
    // Unregister registered observer
    public void unregisterDataSetObserver(DataSetObserver observer);
}
