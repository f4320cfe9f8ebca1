/*
 * Shows plain strings in a spinner, using the standard platform layouts for the closed view and
 * for the drop-down.
 */
package com.miviria.ionsport.datas;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

/**
 * Names in a spinner.
 */
public class AdapterSpinnerSimple extends ArrayAdapter<String> {
    public AdapterSpinnerSimple(Context context, ArrayList<String> list) {
        super(context, android.R.layout.simple_spinner_item, list);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }
}
