/*
 * Drives CORPFMChangeHandler through its three entry points against a local SignInServer and the
 * registered account "alice". The first entry point is the ICorPfmFetcher binder, which answers
 * synchronously. The second is Intents passed straight to onStartCommand, whose effects appear
 * later. The third is broadcast and messaging listeners, which only start the handler service. COR
 * and PFM values end up in DataStorage user data, and the server's /corpfm request count shows how
 * many fetches reached the network. Because intent handling is asynchronous, tests poll with
 * TestSupport.waitFor before asserting.
 */
package com.amazon.dcp.sso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;

import com.amazon.identity.auth.attributes.CustomerAttributeStoreLogic;
import com.amazon.identity.auth.device.storage.DataStorage;
import com.amazon.identity.auth.device.storage.DataStorageFactoryImpl;
import com.amazon.imp.TestSupport;
import com.amazon.imp.stubs.SignInServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CORPFMChangeHandlerTest {
    /**
     * User-data keys holding the account's COR and PFM values.
     */
    private static final String COR = "com.amazon.dcp.sso.property.account.cor";
    private static final String PFM = "com.amazon.dcp.sso.property.account.pfm";
    private static final String DIRECTED_ID = "com.amazon.dcp.sso.extra.account.directed_id";
    /**
     * Pseudo directed ID under which the COR used when no account is registered is stored.
     */
    private static final String ANONYMOUS = "com.amazon.dcp.sso.AnonymousAccount";

    private final Application mContext = RuntimeEnvironment.getApplication();
    private SignInServer mServer;
    private String mDirectedId;
    private DataStorage mStorage;
    private CORPFMChangeHandler mHandler;

    @Before
    public void setUp() throws Exception {
        mServer = TestSupport.startServer(mContext);
        mDirectedId = TestSupport.addRegisteredAccount(mContext, "alice");
        mStorage = DataStorageFactoryImpl.getInstance(mContext).getDataStorage();
        // Created but never bound here. Each test binds it or calls onStartCommand on this same
        // instance.
        mHandler = Robolectric.buildService(CORPFMChangeHandler.class).create().get();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void fetcherGivesCustomerProvidedValuesOnly() throws Exception {
        // Binding with the FETCH_COR_PFM action is what yields the fetcher interface.
        final ICorPfmFetcher fetcher = ICorPfmFetcher.Stub.asInterface(
                mHandler.onBind(new Intent("com.amazon.dcp.sso.action.FETCH_COR_PFM")));

        // The server-computed COR is saved to storage ("US"), but the bundle's cor.key is present
        // and null. The fetcher only returns customer-provided values.
        final Bundle computed = fetcher.fetchCorPfm("com.amazon.account", "alice").getResponse();
        assertTrue(computed.containsKey("cor.key"));
        assertNull(computed.getString("cor.key"));
        assertEquals("US", mStorage.getUserData(mDirectedId, COR));

        // Stores "DE" as a customer-provided attribute. get() waits for the store to finish before
        // the refetch reads it.
        new CustomerAttributeStoreLogic(mContext).setAttribute(mDirectedId, COR, "DE", null).get();
        final Bundle provided = fetcher.refetchCorPfmByDirectedId(mDirectedId).getResponse();
        assertEquals("DE", provided.getString("cor.key"));
        assertEquals("ATVPDKIKX0DER", provided.getString("pfm.key"));

        assertEquals("DE", fetcher.fetchCorPfmByDirectedId(mDirectedId).getResponse().getString("cor.key"));
        // Two requests, from the first fetch and the refetch, show that fetchCorPfmByDirectedId
        // answered from what was already stored.
        assertEquals(2, mServer.requestCount("/corpfm"));

        // Unknown accounts give an empty bundle, not an error, through both the name and
        // directed-ID forms.
        assertTrue(fetcher.fetchCorPfm("com.amazon.account", "nobody").getResponse().isEmpty());
        assertTrue(fetcher.refetchCorPfmByDirectedId("amzn1.account.unknown").getResponse().isEmpty());
    }

    @Test
    public void messagingTopicFetchesAndResponds() throws Exception {
        final List<Intent> responses = new ArrayList<Intent>();
        mContext.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                responses.add(intent);
            }
        }, new IntentFilter("com.amazon.dcp.messaging.action.RESPONSE"));

        // Message m1 names the registered account and m2 an unknown one. Each should produce one
        // RESPONSE broadcast echoing its message.id.
        start(new Intent("com.amazon.dcp.messaging.topic.V1.DOWNLOAD.CPFM")
                .putExtra("message.id", "m1").putExtra("message.account.id", mDirectedId));
        start(new Intent("com.amazon.dcp.messaging.topic.V1.DOWNLOAD.CPFM")
                .putExtra("message.id", "m2").putExtra("message.account.id", "amzn1.account.unknown"));
        TestSupport.waitFor(() -> responses.size() == 2);

        assertEquals("m1", responses.get(0).getStringExtra("message.id"));
        // The registered account's message reports status 1 and the unknown account's reports 200.
        // The order of responses is expected to match the order of start calls.
        assertEquals(1, responses.get(0).getIntExtra("response.status", 0));
        assertEquals(200, responses.get(1).getIntExtra("response.status", 0));
        assertEquals("US", mStorage.getUserData(mDirectedId, COR));
    }

    @Test
    public void intentsSetFetchIfNotPopulatedRefreshTheDefaultAndRefetch() throws Exception {
        // SET_COR_PFM takes the account from "cor.pfm.directedid" and stores only the keys given,
        // so PFM stays unset.
        start(new Intent("com.amazon.dcp.sso.action.SET_COR_PFM")
                .putExtra("cor.pfm.directedid", mDirectedId).putExtra(COR, "FR"));
        start(new Intent("com.amazon.dcp.sso.action.FETCH_COR_PFM_IF_NOT_POPULATED").putExtra(DIRECTED_ID, mDirectedId));
        start(new Intent("com.amazon.dcp.sso.action.NOTIFY_IF_NO_AMAZON_ACCOUNT"));
        // Waiting for the anonymous default to arrive gives the earlier intents time to finish.
        // Only then are FR and the single /corpfm request asserted, showing the already populated
        // account was not overwritten.
        TestSupport.waitFor(() -> "US".equals(mStorage.getUserData(ANONYMOUS, COR)));

        assertEquals("FR", mStorage.getUserData(mDirectedId, COR));
        assertNull(mStorage.getUserData(mDirectedId, PFM));
        assertEquals(1, mServer.requestCount("/corpfm"));

        // FETCH_CHANGED_COR_PFM locates the account by name and type and refetches, replacing the
        // set "FR" with the server's "US".
        start(new Intent("com.amazon.dcp.sso.action.FETCH_CHANGED_COR_PFM")
                .putExtra("com.amazon.dcp.sso.extra.account.name", "alice")
                .putExtra("com.amazon.dcp.sso.extra.account.type", "com.amazon.account"));
        TestSupport.waitFor(() -> "US".equals(mStorage.getUserData(mDirectedId, COR)));
    }

    @Test
    public void listenersHandTheirIntentsToTheService() throws Exception {
        // Running the main looper and draining the started-service queue drops the starts caused
        // by setUp's account add, so only the starts below are counted.
        shadowOf(Looper.getMainLooper()).idle();
        while (shadowOf(mContext).getNextStartedService() != null) {
            // Drops what the account added in setUp started.
        }
        // The account-added broadcast should forward its directed ID, and the removed broadcast
        // should become a NOTIFY_IF_NO_AMAZON_ACCOUNT start.
        mContext.sendBroadcast(new Intent("com.amazon.identity.auth.account.added.on.device")
                .putExtra(DIRECTED_ID, mDirectedId));
        mContext.sendBroadcast(new Intent("com.amazon.identity.auth.account.removed.on.device"));
        shadowOf(Looper.getMainLooper()).idle();
        // The messaging listener forwards its Intent's action to the handler service unchanged.
        Robolectric.buildService(CORPFMChangeHandler.ServerCORPFMChangedListener.class,
                new Intent("com.amazon.dcp.messaging.topic.V1.DOWNLOAD.CPFM")).create().startCommand(0, 1);

        final List<Intent> started = new ArrayList<Intent>();
        // Keeps only starts aimed at CORPFMChangeHandler, ignoring any other service, until
        // exactly three have arrived in send order.
        TestSupport.waitFor(() -> {
            for (Intent next; (next = shadowOf(mContext).getNextStartedService()) != null; ) {
                if (CORPFMChangeHandler.class.getName().equals(next.getComponent().getClassName())) {
                    started.add(next);
                }
            }
            return started.size() == 3;
        });
        assertEquals("com.amazon.dcp.sso.action.FETCH_COR_PFM_IF_NOT_POPULATED", started.get(0).getAction());
        assertEquals(mDirectedId, started.get(0).getStringExtra(DIRECTED_ID));
        assertEquals("com.amazon.dcp.sso.action.NOTIFY_IF_NO_AMAZON_ACCOUNT", started.get(1).getAction());
        assertEquals("com.amazon.dcp.messaging.topic.V1.DOWNLOAD.CPFM", started.get(2).getAction());
    }

    /**
     * Feeds the Intent to the handler instance directly. It reuses startId 1 every time, which
     * none of these tests depend on.
     */
    private void start(final Intent intent) {
        mHandler.onStartCommand(intent, 0, 1);
    }
}
