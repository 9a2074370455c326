/*
 * Gives both selection callbacks empty bodies, so a subclass overrides only the one it needs.
 */
package com.fenvodex.bt.util;

import android.view.View;
import android.widget.AdapterView;

public class OnSimpleItemSelectedListener implements AdapterView.OnItemSelectedListener {
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }
}
