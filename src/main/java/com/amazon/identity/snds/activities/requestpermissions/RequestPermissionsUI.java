/*
 * Owns the dialogs of RequestPermissionsActivity: a non-cancelable loading spinner shown while
 * steps run, and a yes/no question whose answer chooses the next step passed to exec. A pending
 * question is kept as a serializable Ask, written by saveState and read back by the constructor,
 * so a recreated activity shows the same question instead of the spinner. While a question is
 * shown, userNextStep clears the resume step, so onResume runs nothing until the user answers.
 */
package com.amazon.identity.snds.activities.requestpermissions;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.os.Bundle;

import com.amazon.identity.snds.R;

import java.io.Serializable;

public class RequestPermissionsUI {

  private final RequestPermissionsActivity mActivity;
  private final ProgressDialog mProgressDialog;
  /**
   * Holds the pending question; it is non-null only between ask and a button press.
   */
  private Ask mAsk;

  private AlertDialog mAskDialog;

  public RequestPermissionsUI(RequestPermissionsActivity activity, Bundle savedInstanceState) {
    mActivity = activity;
    mProgressDialog = new ProgressDialog(mActivity);
    mProgressDialog.setIndeterminate(true);
    mProgressDialog.setMessage(mActivity.getString(R.string.loading));
    mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    mProgressDialog.setCancelable(false);

    if (savedInstanceState != null) {
      mAsk = (Ask) savedInstanceState.getSerializable("RequestPermissionUI.ask");
    }

    // With no pending question, the spinner covers the automatic steps; otherwise the question is
    // rebuilt from the restored Ask.
    if (mAsk == null) {
      mProgressDialog.show();
      if (mActivity.getInput().isSuperFullscreen()) {
        UIUtils.setSuperFullscreen(mProgressDialog.getWindow());
      }
    }
    else {
      mProgressDialog.hide();
      ask();
    }
  }

  public void ask(String yes, String no, String title, String message, RequestPermissionsStep yesStep,
      RequestPermissionsStep noStep) {

    mAsk = new Ask(yes, no, title, message, yesStep, noStep);
    ask();
  }

  private void ask() {
    mActivity.userNextStep();

    // Cleared once answered, so a recreated activity resumes the chosen step instead of asking again.
    final Ask ask = mAsk;
    Builder builder = new AlertDialog.Builder(mActivity);
    builder.setPositiveButton(mAsk.mYes, new OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        mAsk = null;
        mProgressDialog.show();
        mActivity.exec(ask.mYesStep);
      }
    });
    builder.setNegativeButton(mAsk.mNo, new OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        mAsk = null;
        mProgressDialog.show();
        // Set before exec so that, when noStep is END_FAILED, the result reports the refusal as
        // USER_ERROR instead of the default NETWORK_ERROR.
        mActivity.setCauseOfError(RequestPermissionsError.USER_ERROR);
        mActivity.exec(ask.mNoStep);
      }
    });
    builder.setMessage(mAsk.mMessage);
    builder.setTitle(mAsk.mTitle);
    // Not cancelable, so the question cannot be dismissed without pressing one of its two buttons.
    builder.setCancelable(false);

    mProgressDialog.hide();

    mAskDialog = builder.create();
    mAskDialog.show();
    if (mActivity.getInput().isSuperFullscreen()) {
      UIUtils.setSuperFullscreen(mAskDialog.getWindow());
    }
  }

  /**
   * Called from onDestroy; it dismisses both dialogs so neither outlives the activity window.
   */
  public void tearDown() {
    mProgressDialog.dismiss();
    if (mAskDialog != null) {
      mAskDialog.dismiss();
    }
  }

  /**
   * Writes nothing when no question is pending, so the constructor then finds null and shows the
   * spinner.
   */
  public void saveState(Bundle instanceState) {
    if (mAsk != null) {
      instanceState.putSerializable("RequestPermissionUI.ask", mAsk);
    }
  }

  private static class Ask implements Serializable {

    private static final long serialVersionUID = 2241551854311845168L;

    final String mYes, mNo, mTitle;
    final String mMessage;
    final RequestPermissionsStep mYesStep, mNoStep;

    Ask(String yes, String no, String title, String message, RequestPermissionsStep yesStep,
        RequestPermissionsStep noStep) {
      super();
      mYes = yes;
      mNo = no;
      mTitle = title;
      mMessage = message;
      mYesStep = yesStep;
      mNoStep = noStep;
    }
  }
}
