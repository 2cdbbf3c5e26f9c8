/*
 * Drives RequestPermissionsActivity under Robolectric through each of its paths: already linked,
 * not yet linked, a question answered yes or no, no device token, a refused intent, and the theme
 * and fullscreen extras. setUp resets FacebookStandInService, whose static REQUESTS list the grant
 * test reads. It then starts a local sign-in server, registers the account carol, and maps the
 * service bindings the activity makes to in-process binders. Each test records links with link,
 * starts the activity with a request intent, and waits through finish, nextStartedForResult or
 * question, since the activity's work ends asynchronously.
 */
package com.amazon.identity.snds.activities.requestpermissions;

import static com.amazon.identity.snds.api.SNDSConstants.SocialNetworkType.FACEBOOK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import com.amazon.identity.snds.R;
import com.amazon.identity.snds.SNDSLinkStatusService;
import com.amazon.identity.snds.SNDSLinkStatusStorage;
import com.amazon.identity.snds.fb.DeviceTokenStorage;
import com.amazon.identity.snds.fb.FacebookLocale;
import com.amazon.identity.snds.fb.FacebookSSOService;
import com.amazon.identity.snds.fb.FacebookStandInService;
import com.amazon.identity.snds.myaccount.MyAccountConstants;
import com.amazon.imp.TestSupport;
import com.amazon.imp.stubs.SignInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class RequestPermissionsActivityTest {
    /**
     * The only action the activity accepts; aWrongActionOrAMissingIdOrNetworkIsRefused expects
     * IllegalArgumentException for any other.
     */
    private static final String ACTION = "com.amazon.identity.snds.action.SNDS.request_permissions";
    /**
     * Four permissions as one CSV; for this set the question text is a single resource string
     * named after all four, while user_likes alone gets a described message.
     */
    private static final String BUNDLED = "create_event,friends_events,rsvp_event,user_events";

    private final Application mApp = RuntimeEnvironment.getApplication();
    private SignInServer mServer;
    private String mId;

    @Before
    public void setUp() throws Exception {
        FacebookStandInService.reset();
        mServer = TestSupport.startServer(mApp);
        mId = TestSupport.addRegisteredAccount(mApp, "carol");
        // One SNDSLinkStatusService instance serves both actions; each action gets the binder the
        // service returns for an intent of that action.
        final SNDSLinkStatusService snds = Robolectric.buildService(SNDSLinkStatusService.class).create().get();
        for (final String action : new String[] {"com.amazon.dcp.snds.action.SNDS.link_status.get",
                "com.amazon.identity.snds.action.SNDS.has_permissions_directedId"}) {
            bind(action, SNDSLinkStatusService.class, snds.onBind(new Intent(action)));
        }
        bind("com.amazon.FacebookSSOService", FacebookSSOService.class,
                Robolectric.buildService(FacebookStandInService.class).create().get().onBind(new Intent()));
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void linkedWithAllPermissionsEndsOk() throws Exception {
        // The server already holds email for carol, so a request for email alone ends RESULT_OK
        // with no link screen and no question.
        link("email");
        assertEquals(Activity.RESULT_OK, finish(start(request("email")).get()).getResultCode());
    }

    @Test
    public void notLinkedStartsTheLinkScreenAndGoesOnWhenItReturns() throws Exception {
        final ActivityController<RequestPermissionsActivity> controller = start(request("email"));
        final ShadowActivity shadow = shadowOf(controller.get());
        // Not linked: the activity starts the link screen for result, with LINK_SN_ACCOUNT's
        // ordinal as the request code.
        final Intent linkScreen = nextStartedForResult(shadow, RequestPermissionsStep.LINK_SN_ACCOUNT);
        assertEquals(MyAccountConstants.LINK_SN_INTENT, linkScreen.getAction());

        // Linking before the result arrives is what lets the resumed activity go on to RESULT_OK.
        link("email");
        // Pausing, delivering the result and then resuming follow the lifecycle an activity goes
        // through when a screen it started returns.
        controller.pause();
        shadow.receiveResult(linkScreen, Activity.RESULT_OK, null);
        controller.resume();
        assertEquals(Activity.RESULT_OK, finish(controller.get()).getResultCode());
    }

    @Test
    public void yesToTheBundledQuestionGrantsAndEndsOk() throws Exception {
        link("email");
        // With a stored device token the activity asks in a dialog; without one it starts the web
        // screen, as withoutDeviceTokenTheWebPermissionsScreenIsStarted shows.
        new DeviceTokenStorage(mApp, mId).setDeviceToken("device-token");
        final RequestPermissionsActivity activity = start(request(BUNDLED)).get();
        final AlertDialog dialog = question();
        // The bundled message comes from com.amazon.imp.R, not from the snds R used for the
        // described message.
        assertEquals(mApp.getString(com.amazon.imp.R.string.fb_permissions_create_event_friends_events_rsvp_event_user_events),
                shadowOf(dialog).getMessage().toString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(Activity.RESULT_OK, finish(activity).getResultCode());
        // The yes answer reaches Facebook as an auth.grantextendedpermission request, the first
        // entry of REQUESTS.
        assertTrue(FacebookStandInService.REQUESTS.get(0).startsWith("/method/auth.grantextendedpermission?"));
    }

    @Test
    public void anAnsweredQuestionIsNotAskedAgainWhenTheActivityIsRecreated() throws Exception {
        link("email");
        new DeviceTokenStorage(mApp, mId).setDeviceToken("device-token");
        final ActivityController<RequestPermissionsActivity> controller = start(request(BUNDLED));
        question().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work the click posted before recreate; the assertion then needs the
        // recreated activity to finish without a new answer.
        shadowOf(Looper.getMainLooper()).idle();
        controller.recreate();
        assertEquals(Activity.RESULT_OK, finish(controller.get()).getResultCode());
    }

    @Test
    public void noToTheDescribedQuestionEndsCancelledByTheUser() throws Exception {
        link("email");
        new DeviceTokenStorage(mApp, mId).setDeviceToken("device-token");
        // The privacy extra ALL_FRIENDS shows up in the described message, together with the
        // Facebook locale.
        final RequestPermissionsActivity activity = start(request("user_likes")
                .putExtra("SNDS.write.privacy", "ALL_FRIENDS")).get();
        final AlertDialog dialog = question();
        assertEquals(mApp.getString(R.string.fb_permissions_message,
                "use user_likes and share with ALL_FRIENDS (" + FacebookLocale.get(mApp) + ")"),
                shadowOf(dialog).getMessage().toString());

        // No ends RESULT_CANCELED, with SNDS.error set to user.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        final ShadowActivity shadow = finish(activity);
        assertEquals(Activity.RESULT_CANCELED, shadow.getResultCode());
        assertEquals("user", shadow.getResultIntent().getStringExtra("SNDS.error"));
    }

    @Test
    public void withoutDeviceTokenTheWebPermissionsScreenIsStarted() throws Exception {
        link("email");
        final ShadowActivity shadow = shadowOf(start(request("user_likes")).get());
        // Linked but without a device token, the web screen starts with REQUEST_PERMISSIONS_WEB's
        // ordinal as the request code and the requested permissions in the perms tag extra.
        final Intent web = nextStartedForResult(shadow, RequestPermissionsStep.REQUEST_PERMISSIONS_WEB);
        assertEquals(MyAccountConstants.ADD_PERMISSIONS_INTENT, web.getAction());
        assertEquals("user_likes", web.getStringExtra(MyAccountConstants.INTENT_EXTRA_PERMS_TAG));
    }

    @Test
    public void aWrongActionOrAMissingIdOrNetworkIsRefused() {
        // Each bad intent changes one thing: another action, an empty directed id replacing mId,
        // or the unknown network type 99; each must fail in create itself.
        for (final Intent bad : new Intent[] {request("email").setAction("other"),
                request("email").putExtra("SNDS.account.directedID", ""), request("email").putExtra("SNDS.type", 99)}) {
            assertThrows(IllegalArgumentException.class,
                    () -> Robolectric.buildActivity(RequestPermissionsActivity.class, bad).create());
        }
    }

    @Test
    public void lightThemeAndSuperFullscreenTakeEffect() {
        // Only create is run, so the theme and window flags have to be in place by then.
        final RequestPermissionsActivity activity = Robolectric.buildActivity(RequestPermissionsActivity.class,
                request("email").putExtra("SNDS.theme", "light").putExtra("SNDS.super_fullscreen", true)).create().get();
        assertEquals(R.style.SNDS_Theme_DialogActivity_Light, (int) shadowOf(activity).callGetThemeResId());
        assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        assertNotEquals(0, activity.getWindow().getDecorView().findViewById(android.R.id.content)
                .getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    /**
     * Registers the binder that bindService gets for an intent of this action carrying the app's
     * package, reported as connected to the given service class.
     */
    private void bind(final String action, final Class<?> service, final IBinder binder) {
        final Intent intent = new Intent(action).setPackage(mApp.getPackageName());
        shadowOf(mApp).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(mApp, service), binder);
    }

    /**
     * Sets both sides of a link: the permissions the server reports for mId, and the local
     * Facebook link status.
     */
    private void link(final String... permissions) {
        mServer.setSndsLink(mId, permissions);
        new SNDSLinkStatusStorage(mApp).setSocialNetworkAccountLinkStatus(mId, FACEBOOK, true);
    }

    /**
     * A valid Facebook request; callers change it afterwards with setAction or putExtra, which
     * replaces the extra of the same key.
     */
    private Intent request(final String permissionsCsv) {
        return new Intent(ACTION).putExtra("SNDS.account.directedID", mId).putExtra("SNDS.type", FACEBOOK.value())
                .putExtra("SNDS.permissions.csv", permissionsCsv);
    }

    /**
     * setup takes the activity through create, start and resume to visible, so its first step has
     * begun.
     */
    private static ActivityController<RequestPermissionsActivity> start(final Intent intent) {
        return Robolectric.buildActivity(RequestPermissionsActivity.class, intent).setup();
    }

    private static ShadowActivity finish(final Activity activity) throws InterruptedException {
        TestSupport.waitFor(activity::isFinishing);
        return shadowOf(activity);
    }

    private static Intent nextStartedForResult(final ShadowActivity shadow, final RequestPermissionsStep step)
            throws InterruptedException {
        // A one-element array holds the value found inside the lambda, which cannot assign a
        // local; the request code must equal the step's ordinal.
        final ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        TestSupport.waitFor(() -> (started[0] = shadow.getNextStartedActivityForResult()) != null);
        assertEquals(step.ordinal(), started[0].requestCode);
        return started[0].intent;
    }

    private static AlertDialog question() throws InterruptedException {
        // ProgressDialog extends AlertDialog, so it is skipped; only a showing AlertDialog of
        // another class counts as the question.
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }
}
