// Stand-in for the device framework's screen-mode API (outside this program): flag 1 hides the
// system bars through the standard system UI visibility flags.
package com.amazon.android.view;

import android.view.View;

public final class AmazonScreenModes {
    private AmazonScreenModes() {
    }

    public static void setAmazonSystemUi(final View view, final int flags) {
        if (view != null && (flags & 1) != 0) {
            view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }
}
