/*
 * Shows short toasts from static helpers. The resource variant first resolves the string through
 * the given context and then shows it like any other text.
 */
package com.fenvodex.bt.util;

import android.content.Context;
import android.widget.Toast;

import androidx.annotation.StringRes;

/**
 * Shows short toasts.
 */
public class Toaster {

    public static void show(Context context, @StringRes int text) {
        show(context, context.getString(text));
    }

    public static void show(Context context, CharSequence text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
