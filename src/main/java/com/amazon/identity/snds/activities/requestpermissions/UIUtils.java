/*
 * Makes a window fullscreen: it passes the content view and a hide value of 1 to
 * setAmazonSystemUi, then adds FLAG_FULLSCREEN.
 */
package com.amazon.identity.snds.activities.requestpermissions;

import android.view.Window;
import android.view.WindowManager;

import com.amazon.android.view.AmazonScreenModes;

public final class UIUtils {
  public static void setSuperFullscreen(final Window window) {
    final int stuffToHide = 1;
    AmazonScreenModes.setAmazonSystemUi(window.getDecorView()
        .findViewById(android.R.id.content), stuffToHide);

    final WindowManager.LayoutParams lp = window.getAttributes();
    lp.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
    // The modified attributes must be set back for the flag to take effect.
    window.setAttributes(lp);
  }

}
