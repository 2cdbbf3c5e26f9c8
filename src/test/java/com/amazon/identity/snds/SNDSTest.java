/*
 * Covers the SNDS link-status flow. SNDSLinkStatusService handles intents and serves binders,
 * SNDSLinkStatusStorage keeps link status and cached permissions per account and network type, and
 * CoreSNDSInit and SNDSDeviceMessageHandler register with ADM and act on pushed messages. Every
 * test uses a fresh sign-in stub server and one registered account, mId. setSndsLink sets the
 * server's link record, and the request count on the /snds/ path shows whether an answer came from
 * the cache or from the server. handle and handleMessage run the intent services synchronously, so
 * state can be asserted right after each call.
 */
package com.amazon.identity.snds;

import static com.amazon.identity.snds.api.SNDSConstants.SocialNetworkType.FACEBOOK;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.amazon.device.messaging.ADM;
import com.amazon.identity.snds.api.IHasPermissions;
import com.amazon.identity.snds.api.IHasPermissionsForDirectedId;
import com.amazon.identity.snds.api.IIsAccountLinked;
import com.amazon.identity.snds.api.ParcelableAccount;
import com.amazon.identity.snds.messaging.SNDSDeviceMessageHandler;
import com.amazon.imp.TestSupport;
import com.amazon.imp.stubs.SignInServer;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SNDSTest {
    /**
     * Every action built by intent and every broadcast checked here starts with this prefix.
     */
    private static final String PREFIX = "com.amazon.dcp.snds.action.SNDS.";
    private static final String SNDS = "/snds/";
    private static final List<String> EMAIL = List.of("email");

    private final Application mApp = RuntimeEnvironment.getApplication();
    private SignInServer mServer;
    private String mId;
    private SNDSLinkStatusStorage mStorage;

    @Before
    public void setUp() throws Exception {
        mServer = TestSupport.startServer(mApp);
        mId = TestSupport.addRegisteredAccount(mApp, "alice");
        mStorage = new SNDSLinkStatusStorage(mApp);
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void linkStatusSetStoresBroadcastsRefreshesAndRegistersWithAdm() {
        mServer.setSndsLink(mId, "email");
        // Setting linked stores the status, broadcasts link_status.changed once, caches "email"
        // from the server record and registers with ADM. Setting unlinked clears both the status
        // and the registration.
        handle(intent("link_status.set").putExtra("SNDS.is.linked", true));
        assertTrue(mStorage.isSocialNetworkAccountLinked(mId, FACEBOOK));
        assertEquals(1, TestSupport.broadcasts(mApp, PREFIX + "link_status.changed").size());
        assertTrue(mStorage.hasCachedPermissions(mId, FACEBOOK, EMAIL).isEmpty());
        assertNotNull(new ADM(mApp).getRegistrationId());

        handle(intent("link_status.set").putExtra("SNDS.is.linked", false));
        assertFalse(mStorage.isSocialNetworkAccountLinked(mId, FACEBOOK));
        assertNull(new ADM(mApp).getRegistrationId());
    }

    @Test
    public void parseResponseLinksUnlinksOrBroadcastsTheError() {
        mServer.setSndsLink(mId, "email");
        // isConnected true links the account and errorcode NotConnectedException unlinks it. Each
        // of the four calls broadcasts one parse_response_result in order, which is why the
        // results are read by index 0 to 3: malformed JSON reports "JSONException" and a missing
        // response extra reports "Invalid Parameter".
        handle(intent("parse_response").putExtra("SNDS.response", "{\"isConnected\":true}"));
        assertTrue(mStorage.isSocialNetworkAccountLinked(mId, FACEBOOK));
        handle(intent("parse_response").putExtra("SNDS.response", "{\"errorcode\":\"NotConnectedException\"}"));
        assertFalse(mStorage.isSocialNetworkAccountLinked(mId, FACEBOOK));
        handle(intent("parse_response").putExtra("SNDS.response", "{not json"));
        handle(intent("parse_response"));

        final List<Intent> results = TestSupport.broadcasts(mApp, PREFIX + "parse_response_result");
        assertTrue(results.get(0).getBooleanExtra("SNDS.is.linked", false));
        assertFalse(results.get(1).getBooleanExtra("SNDS.is.linked", true));
        assertEquals("JSONException", results.get(2).getStringExtra("SNDS.parse.response.error"));
        assertEquals("Invalid Parameter", results.get(3).getStringExtra("SNDS.parse.response.error"));
    }

    @Test
    public void invalidateCacheMakesTheNextCheckAskTheServer() throws Exception {
        link("email");
        // After invalidate.cache, the permission check misses the cache and makes exactly one
        // server request, answered true from the link record.
        handle(intent("invalidate.cache"));
        final int before = mServer.requestCount(SNDS);
        assertTrue(byDirectedId().hasPermissions(mId, FACEBOOK.value(), EMAIL).getResponse()
                .getBoolean("hasPermissions"));
        assertEquals(before + 1, mServer.requestCount(SNDS));
    }

    @Test
    public void bindersAnswerFromTheCacheTheServerOrTheLinkStatus() throws Exception {
        // One service instance returns a different binder for each intent action.
        final SNDSLinkStatusService service = Robolectric.buildService(SNDSLinkStatusService.class).create().get();
        final IIsAccountLinked isLinked = IIsAccountLinked.Stub.asInterface(
                service.onBind(new Intent(PREFIX + "link_status.get")));
        final IHasPermissions byAccount = IHasPermissions.Stub.asInterface(
                service.onBind(new Intent("com.amazon.identity.snds.action.SNDS.has_permissions")));
        final ParcelableAccount account = new ParcelableAccount(new Account("alice", "com.amazon.account"));

        // Before linking, the account is not linked, the account binder reports "email" as
        // missing, and the unknown network type 99 gives errorCode 1.
        assertFalse(isLinked.isAccountLinked(mId, FACEBOOK.value()).getResponse().getBoolean("isLinked"));
        assertArrayEquals(new String[] {"email"}, byAccount.hasPermissions(account, FACEBOOK.value(), EMAIL)
                .getResponse().getStringArray("missingPermissions"));
        assertEquals(1, byDirectedId().hasPermissions(mId, 99, EMAIL).getResponse().getInt("errorCode"));

        link("email");
        assertTrue(isLinked.isAccountLinked(mId, FACEBOOK.value()).getResponse().getBoolean("isLinked"));
        // Once linked, the "email" check is answered without any new server request.
        final int cached = mServer.requestCount(SNDS);
        assertTrue(byDirectedId().hasPermissions(mId, FACEBOOK.value(), EMAIL).getResponse()
                .getBoolean("hasPermissions"));
        assertEquals(cached, mServer.requestCount(SNDS));

        // "user_likes" is not cached, so asking for it costs exactly one server request and is
        // answered true from the updated record.
        mServer.setSndsLink(mId, "email", "user_likes");
        assertTrue(byAccount.hasPermissions(account, FACEBOOK.value(), List.of("user_likes")).getResponse()
                .getBoolean("hasPermissions"));
        assertEquals(cached + 1, mServer.requestCount(SNDS));
    }

    @Test
    public void coreInitRegistersWithAdmOnceAndOnlyForALinkedAccount() throws Exception {
        // Unlinked, initialize only logs that the customer is not linked. Linked, it registers
        // asynchronously. A second initialize on the same instance logs that it is already
        // initialized, and clearing the log first means only that second call's messages are
        // matched.
        new CoreSNDSInit(mApp).initialize();
        TestSupport.waitFor(() -> logged("Customer is not linked"));
        assertNull(new ADM(mApp).getRegistrationId());

        link("email");
        final CoreSNDSInit init = new CoreSNDSInit(mApp);
        init.initialize();
        TestSupport.waitFor(() -> new ADM(mApp).getRegistrationId() != null);
        ShadowLog.clear();
        init.initialize();
        assertTrue(logged("SNDS Components already initalized"));
    }

    /**
     * Matches log messages by prefix under CoreSNDSInit's class name as the tag.
     */
    private static boolean logged(final String start) {
        return ShadowLog.getLogsForTag(CoreSNDSInit.class.getName()).stream().anyMatch(item -> item.msg.startsWith(start));
    }

    @Test
    public void admCallbacksAndRegisterMessagesSendTheIdToTheServer() {
        final ADM adm = new ADM(mApp);
        // startRegister starts SNDSDeviceMessageHandler, and running it sends the registration id
        // to the server; startUnregister removes it again. Register and Unregister messages carry
        // their own registrationId instead.
        adm.startRegister();
        handleStartedHandler();
        assertEquals(Set.of(adm.getRegistrationId()), mServer.admRegistrations());
        adm.startUnregister();
        handleStartedHandler();
        assertTrue(mServer.admRegistrations().isEmpty());

        handleMessage(message("Register", null).putExtra("registrationId", "pushed-id"));
        assertEquals(Set.of("pushed-id"), mServer.admRegistrations());
        handleMessage(message("Unregister", null).putExtra("registrationId", "pushed-id"));
        assertTrue(mServer.admRegistrations().isEmpty());
    }

    @Test
    public void messagesOfTheDefaultAppUpdateTheStorageOthersChangeNothing() {
        mServer.setSndsLink(mId, "email");
        // Messages for another app and messages of an unknown type change no storage and contact
        // no server.
        handleMessage(message("NewLinkStatus", defaultApp() + "-other"));
        handleMessage(message("NewPermissions", defaultApp() + "-other"));
        handleMessage(message("Unknown", defaultApp()));
        assertFalse(mStorage.isLinkedToAnySocialNetwork(mId));
        assertEquals(0, mServer.requestCount(SNDS));

        // Only messages for the default app act: NewLinkStatus links the account from the server
        // record, and NewPermissions refreshes the cache so that it includes user_likes.
        handleMessage(message("NewLinkStatus", defaultApp()));
        assertTrue(mStorage.isSocialNetworkAccountLinked(mId, FACEBOOK));
        mServer.setSndsLink(mId, "email", "user_likes");
        handleMessage(message("NewPermissions", defaultApp()));
        assertTrue(mStorage.hasCachedPermissions(mId, FACEBOOK, List.of("user_likes")).isEmpty());
    }

    /**
     * Sets the server record and marks the account linked directly in storage, bypassing the
     * service's intent handling.
     */
    private void link(final String... permissions) {
        mServer.setSndsLink(mId, permissions);
        mStorage.setSocialNetworkAccountLinkStatus(mId, FACEBOOK, true);
    }

    /**
     * A fresh service instance is built on every call.
     */
    private IHasPermissionsForDirectedId byDirectedId() {
        return IHasPermissionsForDirectedId.Stub.asInterface(Robolectric.buildService(SNDSLinkStatusService.class)
                .create().get().onBind(new Intent("com.amazon.identity.snds.action.SNDS.has_permissions_directedId")));
    }

    private Intent intent(final String action) {
        return new Intent(PREFIX + action).putExtra("SNDS.account.directedID", mId)
                .putExtra("SNDS.type", FACEBOOK.value());
    }

    private static void handle(final Intent intent) {
        // Creates the intent service and runs its handling synchronously on the test thread.
        Robolectric.buildIntentService(SNDSLinkStatusService.class, intent).create().handleIntent();
    }

    private static String defaultApp() {
        // Reads the private static DEFAULT_APPS map, so the tests address the configured default
        // app without repeating its value.
        final Map<?, String> apps = ReflectionHelpers.getStaticField(SNDSDeviceMessageHandler.class, "DEFAULT_APPS");
        return apps.get(FACEBOOK);
    }

    private static Intent message(final String type, final String app) {
        return new Intent("com.amazon.device.messaging.intent.RECEIVE").putExtra("type", type)
                .putExtra("socialNetwork", "Facebook").putExtra("socialNetworkApp", app);
    }

    /**
     * Idling the main looper lets queued work start the handler. The started intent aimed at
     * SNDSDeviceMessageHandler is then found, and the list is cleared so the next call finds only
     * a new start. findFirst().get() throws if no such start happened.
     */
    private void handleStartedHandler() {
        shadowOf(Looper.getMainLooper()).idle();
        final Intent started = shadowOf(mApp).getAllStartedServices().stream().filter(i -> i.getComponent() != null
                && SNDSDeviceMessageHandler.class.getName().equals(i.getComponent().getClassName())).findFirst().get();
        shadowOf(mApp).clearStartedServices();
        handleMessage(started);
    }

    private static void handleMessage(final Intent intent) {
        Robolectric.buildIntentService(SNDSDeviceMessageHandler.class, intent).create().handleIntent();
    }
}
