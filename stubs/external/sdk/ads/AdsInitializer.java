// Stand-in for an outside ad SDK's start call, which no package registry serves here.
// Written from this app's single caller (App.onCreate); it starts nothing.
package external.sdk.ads;

import android.content.Context;
import android.util.Log;

public final class AdsInitializer {

    private static final String TAG = "AdsInitializer";

    private AdsInitializer() {
    }

    public static void initialize(Context context) {
        Log.i(TAG, "ads stand-in: initialize() called, no ads are loaded");
    }
}
