/*
 * Tests the account message handler by starting it with a message intent and reading the status it
 * broadcasts back. message builds the intent, and handle clears earlier broadcasts, starts the
 * service, waits for a response and returns its status, or -1 if the status extra is missing. The
 * tests check that rename and alias messages refetch an attribute from the message URL, and that a
 * registration URL registers only once. They also check that Deregister removes the account, and
 * that other messages are skipped or refused.
 */
package com.amazon.dcp.sso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.provider.Settings;

import com.amazon.identity.auth.accounts.AmazonAccountManager;
import com.amazon.identity.auth.device.utils.BackwardsCompatiabilityHelper;
import com.amazon.imp.TestSupport;
import com.amazon.imp.stubs.SignInServer;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Hands TODO messages to the handler as the messaging framework does and reads its responses. */
@RunWith(RobolectricTestRunner.class)
public class AccountCredentialsMessageHandlerTest {
    private static final String DEVICE_NAME = "com.amazon.dcp.sso.property.devicename";
    private static final String DEVICE_EMAIL = "com.amazon.dcp.sso.property.deviceemail";

    private Application mApp;
    private SignInServer mServer;
    private AmazonAccountManager mAccounts;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        mServer = TestSupport.startServer(mApp);
        mAccounts = new AmazonAccountManager(mApp);
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void renamedAndAliasChangedMessagesRefreshTheAttributeFromTheUrl() throws Exception {
        final String directedId = TestSupport.addRegisteredAccount(mApp, "pat");
        // A stale value that only a real fetch can replace.
        mAccounts.setUserData(directedId, DEVICE_NAME, "stale");
        // Only the URL of the message leads to the server.
        Settings.Secure.putString(mApp.getContentResolver(), "com.amazon.identity.auth.endpoint", "http://127.0.0.1:1");
        // Status 1 and the refreshed name show the attribute was fetched from the message URL, not
        // from the configured endpoint.
        assertEquals(1, handle(message(AccountCredentialsMessageHandler.UPDATE_CREDS_TOPIC, directedId, null,
                "key", "AccountRenamed", "url", mServer.baseUrl() + "/customer/attribute/get?key=" + DEVICE_NAME)));
        assertEquals("pat's device", mAccounts.getUserData(directedId, DEVICE_NAME));
        assertEquals(1, handle(message(AccountCredentialsMessageHandler.MANAGE_CREDS_TOPIC, directedId, null,
                "key", "AliasChange", "url", mServer.baseUrl() + "/customer/attribute/get?key=" + DEVICE_EMAIL)));
        assertNotNull(mAccounts.getUserData(directedId, DEVICE_EMAIL));
    }

    @Test
    public void odacMessageRegistersFromTheUrlOrAnswersAtOnceWhenRegistered() throws Exception {
        final String url = mServer.baseUrl() + "/auth/register?login=quinn";
        // With no account id, the handler registers the login named in the URL.
        assertEquals(1, handle(message(AccountCredentialsMessageHandler.UPDATE_CREDS_TOPIC, null, null, "url", url)));
        final String directedId = BackwardsCompatiabilityHelper.getDirectedId(mApp, "com.amazon.account", "quinn");
        assertNotNull(directedId);
        // This time the message carries the registered id, so the handler answers 1 without
        // registering again, and the request count stays at 1.
        assertEquals(1, handle(message(AccountCredentialsMessageHandler.UPDATE_CREDS_TOPIC, directedId, null, "url", url)));
        assertEquals(1, mServer.requestCount("/auth/register"));
    }

    @Test
    public void deregisterMessageDeregistersTheAccount() throws Exception {
        final String directedId = TestSupport.addRegisteredAccount(mApp, "rob");
        assertEquals(1, handle(message(AccountCredentialsMessageHandler.MANAGE_CREDS_TOPIC, directedId, "Deregister")));
        // The account may still exist when the status arrives, so the test polls for it to go.
        TestSupport.waitFor(() -> !mAccounts.doesAccountExist(directedId));
        assertEquals(1, mServer.requestCount("/auth/deregister"));
    }

    @Test
    public void otherManageMessagesAreSkippedAndUnknownTopicsRefused() throws Exception {
        // A manage message with other text is answered 2, and a topic outside the handler's two
        // topics gives 101.
        assertEquals(2, handle(message(AccountCredentialsMessageHandler.MANAGE_CREDS_TOPIC, null, "Rename")));
        assertEquals(101, handle(message("com.amazon.dcp.messaging.topic.V1.GET.OTHER", null, null)));
    }

    private static Intent message(final String topic, final String accountId, final String text,
            final String... attributes) {
        // Sets all four extras even when the value is null, with the attributes packed as one
        // bundle.
        return new Intent(topic).putExtra("message.id", "todo-1").putExtra("message.account.id", accountId)
                .putExtra("message.text", text).putExtra("message.attributes", TestSupport.bundle(attributes));
    }

    /** Starts the handler with the message and returns the status it responds with. */
    private int handle(final Intent message) throws InterruptedException {
        // Clears older responses so that response() sees only this message's answer.
        shadowOf(mApp).clearBroadcastIntents();
        // startCommand with flags 0 and start id 1 hands the message to onStartCommand.
        Robolectric.buildService(AccountCredentialsMessageHandler.class, message).create().startCommand(0, 1);
        TestSupport.waitFor(() -> response() != null);
        return response().getIntExtra("response.status", -1);
    }

    private Intent response() {
        final List<Intent> responses = TestSupport.broadcasts(mApp, "com.amazon.dcp.messaging.action.RESPONSE");
        // Returns the first response broadcast, or null while none has been sent.
        return responses.isEmpty() ? null : responses.get(0);
    }
}
