package com.amazon.identity.snds.activities.requestpermissions;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.amazon.identity.snds.R;
import com.amazon.identity.snds.activities.requestpermissions.actions.RequestPermissionsAction;
import com.amazon.identity.snds.activities.requestpermissions.actions.RequestPermissionsActions;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * <p>
 * Presents the user with a dialog allowing to cancel or allow the application a list of
 * permissions on its social account.
 * </p>
 * <p>
 * This activity expects as an input an intent with action
 * {@code com.amazon.identity.snds.action.SNDS.request_permissions}, extra
 * {@code SNDS.account.directedID} containing the social account ID, integer extra
 * {@code SNDS.type} as defined in {@link com.amazon.identity.snds.api.SNDSConstants.SocialNetworkType},
 * and CSV string extra {@code SNDS.permissions.csv} containing the requested permissions.
 * </p>
 * <p>
 * A full state machine is implemented so that only legal paths can be followed. Every transition is
 * determined by a {@link RequestPermissionsStep}.
 * </p>
 */
public class RequestPermissionsActivity extends Activity {

  /**
   * Tag built from the fully qualified class name.
   */
  private static final String TAG = RequestPermissionsActivity.class.getName();

  private static final String STATE_MISSING_PERMISSIONS = "mMissingPermissions";
  private static final String STATE_LAST_RUN_STEP = "mLastRunStep";
  private static final String STATE_EXPECTED_ACTIVITY_RETURN = "mExpectedActivityReturn";
  private static final String STATE_RESUME_STEP = "mResumeStep";

  private static final String EXTRA_FAILED_STEP = "FAILED_STEP";

  // State held between onPause() and onResume()
  private RequestPermissionsActions mActions;
  private RequestPermissionsUI mUi;
  private RequestPermissionsStep mResumeStep;
  private RequestPermissionsStep mLastRunStep;
  private List<String> mMissingPermissions;
  private RequestPermissionsInput mInput;
  private ActivityReturn mExpectedActivityReturn;

  /**
   * Failures report NETWORK_ERROR unless a step or the dialog's negative button sets another cause
   * first.
   */
  private RequestPermissionsError mCauseOfError = RequestPermissionsError.NETWORK_ERROR;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Input is read before super.onCreate because setTheme must run before the window is set up. A
    // malformed intent throws here, so the activity never starts.
    mInput = RequestPermissionsInput.create(getIntent());
    if ("LIGHT".equalsIgnoreCase(mInput.getTheme())) {
      setTheme(R.style.SNDS_Theme_DialogActivity_Light);
    }
    super.onCreate(savedInstanceState);

    if (mInput.isSuperFullscreen()) {
      UIUtils.setSuperFullscreen(getWindow());
    }

    // Maintain activity state across configuration changes.
    if (savedInstanceState == null) {
      mMissingPermissions = Collections.emptyList();
      mLastRunStep = RequestPermissionsStep.START;
      mResumeStep = RequestPermissionsStep.START;
    } else {
      // Keys that onSaveInstanceState skipped come back as null. A null resume step therefore
      // still means "wait for the user" after recreation.
      mMissingPermissions = savedInstanceState.getStringArrayList(STATE_MISSING_PERMISSIONS);
      mLastRunStep = (RequestPermissionsStep) savedInstanceState
          .getSerializable(STATE_LAST_RUN_STEP);
      mResumeStep = (RequestPermissionsStep) savedInstanceState.getSerializable(STATE_RESUME_STEP);
      mExpectedActivityReturn = (ActivityReturn) savedInstanceState
          .getSerializable(STATE_EXPECTED_ACTIVITY_RETURN);
    }

    // The UI is built after state is restored because it reads mInput. When it redisplays a saved
    // question, it calls userNextStep() and clears mResumeStep. Restoring mResumeStep after this
    // line would undo that.
    mUi = newUi(savedInstanceState);
    mActions = newActions();
  }

  /**
   * Subclasses may override to supply other actions.
   */
  protected RequestPermissionsActions newActions() {
    return new RequestPermissionsActions(this);
  }

  /**
   * Subclasses may override to supply another UI.
   */
  protected RequestPermissionsUI newUi(Bundle savedInstanceState) {
    return new RequestPermissionsUI(this, savedInstanceState);
  }

  public RequestPermissionsInput getInput() {
    return mInput;
  }

  public List<String> getMissingPermissions() {
    return mMissingPermissions;
  }

  public void setMissingPermissions(List<String> missingPermissions) {
    mMissingPermissions = missingPermissions;
  }

  public void setCauseOfError(RequestPermissionsError causeOfError) {
    mCauseOfError = causeOfError;
  }

  @Override
  public void onSaveInstanceState(Bundle instanceState) {
    super.onSaveInstanceState(instanceState);

    instanceState.putSerializable(STATE_LAST_RUN_STEP, mLastRunStep);
    // Copied into an ArrayList because the Bundle API takes one, while the field may hold an
    // immutable empty list.
    instanceState.putStringArrayList(STATE_MISSING_PERMISSIONS,
        new ArrayList<String>(mMissingPermissions));
    mUi.saveState(instanceState);
    // Left out when null, so a pending user choice restores as null.
    if (mResumeStep != null) {
      instanceState.putSerializable(STATE_RESUME_STEP, mResumeStep);
    }
    if (mExpectedActivityReturn != null) {
      instanceState.putSerializable(STATE_EXPECTED_ACTIVITY_RETURN, mExpectedActivityReturn);
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // Reruns the pending step on every resume. onActivityResult is delivered before onResume, so a
    // step it sets runs here.
    exec(mResumeStep);
  }

  /**
   * Disable back button. User must select an answer to formally
   * exit the dialog.
   */
  @Override
  public void onBackPressed() {
    // No-op
  }

  /** Leave the next step to the user, so nothing is resumed automatically. */
  public void userNextStep() {
    // With no resume step, exec(null) on resume does nothing while a dialog awaits an answer.
    mResumeStep = null;
  }

  public void exec(RequestPermissionsStep step) {
    if (step == null) {
      return;
    }

    // Recorded before running, so a step interrupted by a pause is executed again on the next
    // resume.
    mResumeStep = step;
    RequestPermissionsAction nextAction = null;
    switch (step) {
      // Check if the user has linked their social media account.
      case START:
      case CHECK_LINK_STATUS:
        nextAction = mActions.checkAccountConnection(RequestPermissionsStep.CHECK_PERMISSIONS,
            RequestPermissionsStep.LINK_SN_ACCOUNT);
        break;
      // Ask the user to link their social media account.
      case LINK_SN_ACCOUNT:
        // The step's ordinal is the request code that onActivityResult compares against.
        // Reordering the enum changes these codes.
        nextAction = mActions.linkAccount(step.ordinal(), RequestPermissionsStep.CHECK_LINK_STATUS);
        break;
      // Check if we have all the needed permissions to perform actions on behalf of the user.
      case CHECK_PERMISSIONS:
        nextAction = mActions.checkPermissions(RequestPermissionsStep.END_OK,
            RequestPermissionsStep.CHECK_EXTENDABLE_TOKEN);
        break;
      // Some permissions are missing; check the device token to pick the native or web flow.
      case CHECK_EXTENDABLE_TOKEN:
        nextAction = mActions.checkDeviceToken(RequestPermissionsStep.CHECK_VALID_TOKEN,
            RequestPermissionsStep.REQUEST_PERMISSIONS_WEB);
        break;
      // Verify that we have a valid token for the user (might have even expired)
      case CHECK_VALID_TOKEN:
        nextAction = mActions.checkValidDeviceToken(RequestPermissionsStep.REQUEST_PERMISSIONS_NATIVE,
            RequestPermissionsStep.LINK_SN_ACCOUNT);
        break;
      // Show a nice screen to the user to ask if they want to grant us the permission to perform
      // actions on their account.
      case REQUEST_PERMISSIONS_NATIVE:
        nextAction = mActions.requestPermissionsNatively();
        break;
      // Ask the social network to grant the requested permissions.
      case GRANT_PERMISSIONS_NATIVE:
        nextAction = mActions.grantPermissions(RequestPermissionsStep.END_OK,
            RequestPermissionsStep.END_FAILED);
        break;
      case REQUEST_PERMISSIONS_WEB:
        nextAction = mActions.requestPermissionsWebView(step.ordinal(),
            RequestPermissionsStep.END_OK);
        break;
      // Out of the state diagram
      case END_OK:
        // END_OK and END_FAILED set no action, so nothing runs after finish().
        setResult(Activity.RESULT_OK);
        finish();
        break;
      case END_FAILED:
        // The caller can determine which stage of the permissions flow failed and which error
        // caused it.
        final Intent data = new Intent();
        // mLastRunStep is updated only after the switch, so here it names the step that led to
        // END_FAILED.
        data.putExtra(EXTRA_FAILED_STEP, mLastRunStep.name());
        data.putExtra("SNDS.error", mCauseOfError.getIntentValue());
        setResult(Activity.RESULT_CANCELED, data);
        finish();
        break;
      default:
        throw new IllegalArgumentException("Execution reached impossible point.");
    }

    if (nextAction != null) {
      nextAction.complete();
    }
    // Set after the action completes, so mLastRunStep lags one step behind while an action runs.
    mLastRunStep = step;
  }

  public void showAlertDialog(String message) {
    String positive = getString(R.string.fb_permissions_positive);
    String negative = getString(R.string.fb_permissions_negative);
    String title = getString(R.string.fb_permissions_title);

    mUi.ask(positive, negative, title, message, RequestPermissionsStep.GRANT_PERMISSIONS_NATIVE,
        RequestPermissionsStep.END_FAILED);
  }

  /**
   * Only one outstanding return is tracked. A later call replaces it, and it is never cleared
   * after use.
   */
  public void expectReturn(int requestCode, RequestPermissionsStep successStep) {
    mExpectedActivityReturn = new ActivityReturn(requestCode, successStep);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Check for error/success codes and set next step accordingly
    if (resultCode == Activity.RESULT_CANCELED) {
      // Every cancelled result ends the flow in END_FAILED. Only the link and web-permission codes
      // mark it as a user error; other codes keep the current cause.
      if (requestCode == RequestPermissionsStep.LINK_SN_ACCOUNT.ordinal()
          || (requestCode == RequestPermissionsStep.REQUEST_PERMISSIONS_WEB.ordinal())) {
        setCauseOfError(RequestPermissionsError.USER_ERROR);
      }
      mResumeStep = RequestPermissionsStep.END_FAILED;
    } else {
      // Any result code other than RESULT_CANCELED counts as success, but it must match the code
      // last passed to expectReturn.
      if (mExpectedActivityReturn == null || requestCode != mExpectedActivityReturn.mRequestCode) {
        throw new IllegalArgumentException("Did not expect activity return for code "
            + requestCode);
      }

      mResumeStep = mExpectedActivityReturn.mSuccessStep;
    }
  }

  @Override
  protected void onDestroy() {
    mUi.tearDown();
    super.onDestroy();
  }

  /**
   * Serializable so a pending return survives recreation through the saved Bundle.
   */
  private static class ActivityReturn implements Serializable {

    private static final long serialVersionUID = -5237752171555402935L;

    private final int mRequestCode;
    private final RequestPermissionsStep mSuccessStep;

    ActivityReturn(int requestCode, RequestPermissionsStep successStep) {
      mRequestCode = requestCode;
      mSuccessStep = successStep;
    }
  }
}
