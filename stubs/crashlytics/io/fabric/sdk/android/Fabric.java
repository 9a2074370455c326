/*
 * Stand-in for Fabric, which no registry serves: with() starts none of the kits, so crash
 * reporting is off.
 */
package io.fabric.sdk.android;

import android.content.Context;

public final class Fabric {

    private Fabric() {
    }

    public static Fabric with(Context context, Kit... kits) {
        return new Fabric();
    }
}
