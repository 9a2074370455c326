/*
 * Keeps item names beside a parallel array of selection flags and shows the chosen names as the
 * spinner's only adapter entry. setItems replaces the names and clears every flag. setSelection
 * and ticks in the dialog change flags, and every change rebuilds that one-entry adapter through
 * refresh(). setItems has to come before setSelection, because the flag array is sized only there.
 */
package com.fenvodex.bt.view;

import android.app.AlertDialog;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.fenvodex.bt_reader.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A Spinner that shows the chosen items joined by commas. A click opens a multi-choice list of the
 * items, and each change is reported to the OnItemSelectedListener with the item's position.
 */
public class MultiSelectionSpinner extends Spinner {

    private final List<String> mItems = new ArrayList<>();
    /**
     * Always as long as mItems once setItems has run. The empty start matches the empty list.
     */
    private boolean[] mSelected = new boolean[0];

    public MultiSelectionSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setItems(List<String> items) {
        mItems.clear();
        mItems.addAll(items);
        mSelected = new boolean[items.size()];
        refresh();
    }

    /**
     * Selects exactly the items whose names are given.
     */
    public void setSelection(List<String> names) {
        for (int i = 0; i < mItems.size(); ++i) {
            mSelected[i] = names.contains(mItems.get(i));
        }
        refresh();
    }

    public List<String> getSelectedStrings() {
        List<String> selected = new ArrayList<>();
        for (int i = 0; i < mItems.size(); ++i) {
            if (mSelected[i]) {
                selected.add(mItems.get(i));
            }
        }
        return selected;
    }

    @Override
    public boolean performClick() {
        new AlertDialog.Builder(getContext())
                .setMultiChoiceItems(mItems.toArray(new String[0]), mSelected, (dialog, which, isChecked) -> {
                    mSelected[which] = isChecked;
                    refresh();
                    if (getOnItemSelectedListener() != null) {
                        // Both the position and the id are the item's index. The view is null
                        // because no row view exists for a dialog item.
                        getOnItemSelectedListener().onItemSelected(this, null, which, which);
                    }
                })
                .setPositiveButton(android.R.string.ok, null)
                .show();
        return true;
    }

    private void refresh() {
        // With no item chosen this is an empty string, and the spinner shows one empty entry.
        String text = TextUtils.join(", ", getSelectedStrings());
        setAdapter(new ArrayAdapter<>(getContext(), R.layout.view_item_spinner_default, Collections.singletonList(text)));
    }
}
