/*
 * Shows store types in a spinner, using the standard platform layouts for the closed view and for
 * the drop-down list.
 */
package com.miviria.ionsport.datas;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Pickup store types in a spinner, by title.
 */
public class AdapterSpinnerCvstype extends ArrayAdapter<CvsType> {
    public AdapterSpinnerCvstype(Context context, ArrayList<CvsType> list) {
        super(context, android.R.layout.simple_spinner_item, list);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The parent fills the TextView from the item's toString, so the title is written over it
        // here; the same is done below for the drop-down rows.
        TextView view = (TextView) super.getView(position, convertView, parent);
        view.setText(getItem(position).getTitle());
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getDropDownView(position, convertView, parent);
        view.setText(getItem(position).getTitle());
        return view;
    }
}
