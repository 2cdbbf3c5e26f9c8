/*
 * Exercises the account authenticator end to end through its IAccountAuthenticator binder, against
 * the SignInServer stub. It covers adding accounts, removal, token requests, credential updates
 * and unsupported calls. setUp routes binds for the sub-authenticator action to the real
 * OAuthSubAuthenticatorService, so token requests reach it in-process. Each test reads its answers
 * off a TestSupport.Answers queue. Helpers put accounts straight into storage and AccountManager,
 * or install a fake package whose sub-authenticator declares a DMS token type. Server request
 * counts show how many network calls a flow made, for example that concurrent requests share one
 * refresh.
 */
package com.amazon.dcp.sso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.webkit.WebView;

import com.amazon.identity.auth.accounts.AmazonAccountManager;
import com.amazon.identity.auth.accounts.SignInActivity;
import com.amazon.identity.auth.device.api.MAPAccountManager;
import com.amazon.identity.auth.device.framework.AccountTokenEncryptor;
import com.amazon.identity.auth.device.storage.DataStorage;
import com.amazon.identity.auth.device.storage.DataStorageFactoryImpl;
import com.amazon.identity.auth.device.utils.BackwardsCompatiabilityHelper;
import com.amazon.imp.R;
import com.amazon.imp.TestSupport;
import com.amazon.imp.stubs.SignInServer;

import java.lang.reflect.Proxy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowProcess;

/** Drives the authenticator through its binder, as AccountManagerService does. */
@RunWith(RobolectricTestRunner.class)
public class AccountAuthenticatorTest {
    /**
     * Account type for every Account built here; assertRegistered also checks it in each answer.
     */
    private static final String TYPE = "com.amazon.account";
    /**
     * Token type served by the OAuth sub-authenticator. Tests compare its stored value with the
     * decrypted token from the answer.
     */
    private static final String ACCESS_TOKEN = "com.amazon.dcp.sso.token.oauth.amazon.access_token";

    private Application mApp;
    private SignInServer mServer;
    private DataStorage mStorage;
    private IAccountAuthenticator mAuthenticator;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        mServer = TestSupport.startServer(mApp);
        mStorage = DataStorageFactoryImpl.getInstance(mApp).getDataStorage();
        // Lets the code under test use AccountManager. The owner test repeats this grant after it
        // changes the uid.
        shadowOf(mApp).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
        final ComponentName subAuthenticator = new ComponentName(mApp, OAuthSubAuthenticatorService.class);
        // Any bind with the sub-authenticator action and this component gets the service's real
        // binder. The unbindable test later turns this off by declaring the component unbindable.
        shadowOf(mApp).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.amazon.dcp.sso.AccountSubAuthenticator").setComponent(subAuthenticator), subAuthenticator,
                Robolectric.buildService(OAuthSubAuthenticatorService.class).create().get().onBind(new Intent()));
        // Wraps the service binder in the AIDL proxy, so each call goes through the same interface
        // that AccountManager uses.
        mAuthenticator = IAccountAuthenticator.Stub.asInterface(Robolectric.buildService(AccountAuthenticationService.class)
                .create().get().onBind(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT)));
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void addAccountWithLoginAccessTokenDeviceSecretOrRegistrationType() throws Exception {
        // Covers four add paths chosen by options: login and password, a ready access token, a
        // device secret, and a registration type with its own token key. The first account becomes
        // the one that MAPAccountManager returns. The device-secret account is named with a
        // "device-" prefix rather than a login.
        final String directedId = assertRegistered(
                addAccount(TestSupport.bundle("authAccount", "alice", "password", "pw")), "alice");
        assertEquals(directedId, new MAPAccountManager(mApp).getAccount());
        assertRegistered(addAccount(TestSupport.bundle("com.amazon.dcp.sso.AddAccount.options.AccessToken",
                mServer.issueAccessToken("bob"))), "bob");
        final Bundle deviceSecret = new Bundle();
        deviceSecret.putBoolean("com.amazon.dcp.sso.AddAccountUsingDeviceSecret", true);
        assertTrue(addAccount(deviceSecret).getString(AccountManager.KEY_ACCOUNT_NAME).startsWith("device-"));
        assertRegistered(addAccount(TestSupport.bundle("registration_type", "from_atmain",
                "com.amazon.dcp.sso.AddAccount.options.ATMain", mServer.issueAccessToken("carol"))), "carol");
    }

    @Test
    public void addAccountWithoutTypeOpensTheSignInScreen() throws Exception {
        final TestSupport.Answers answers = new TestSupport.Answers();
        // No options pick a flow, so the answer is an intent for SignInActivity instead of an
        // account.
        mAuthenticator.addAccount(answers, TYPE, null, null, new Bundle());
        final Intent intent = answers.next().getParcelable(AccountManager.KEY_INTENT);
        final SignInActivity activity = Robolectric.buildActivity(SignInActivity.class, intent).create().get();
        final WebView webView = activity.findViewById(R.id.apwebview);
        // Once its query is cleared, the loaded page must be the server's sign-in path. The
        // return_to parameter is where a successful sign-in sends the browser.
        final Uri page = Uri.parse(shadowOf(webView).getLastLoadedUrl());
        assertEquals(mServer.baseUrl() + "/signin", page.buildUpon().clearQuery().build().toString());
        // Imitates the server's redirect by adding an access token for dave to the return URL. The
        // activity's WebViewClient must claim that URL, register dave, answer the pending request
        // and finish.
        final String returnUrl = page.getQueryParameter("return_to") + "?access_token=" + mServer.issueAccessToken("dave");
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, returnUrl));
        assertRegistered(answers.next(), "dave");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void addAccountRefusesAUserOtherThanTheOwner() throws Exception {
        // An Android uid is the user id times 100000 plus the app id. This keeps the app id but
        // moves to user 10; for example, uid 10057 becomes 1010057. Adding an account from that
        // user must be refused.
        ShadowProcess.setUid(10 * 100000 + Process.myUid() % 100000);
        shadowOf(mApp).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
        assertEquals(AccountManager.ERROR_CODE_UNSUPPORTED_OPERATION,
                addAccount(TestSupport.bundle("authAccount", "eve", "password", "pw")).getInt(AccountManager.KEY_ERROR_CODE));
    }

    @Test
    public void accountRemovalDeregistersThenAnswersTheMarkedAccountAtOnce() throws Exception {
        final String directedId = addStoredAccount("frank");
        final TestSupport.Answers answers = new TestSupport.Answers();
        // The first call deregisters with the server and removes the account before it answers
        // true.
        mAuthenticator.getAccountRemovalAllowed(answers, new Account("frank", TYPE));
        assertTrue(answers.next().getBoolean(AccountManager.KEY_BOOLEAN_RESULT));
        assertFalse(new AmazonAccountManager(mApp).doesAccountExist(directedId));
        // AccountManager's own removal of the account that deregistration marked
        mAuthenticator.getAccountRemovalAllowed(answers, new Account("frank", TYPE));
        // poll reads the answer without waiting, so this fails unless the second call answered
        // before it returned. The count of 1 shows the second call did not deregister again.
        assertTrue(answers.mAnswers.poll().getBoolean(AccountManager.KEY_BOOLEAN_RESULT));
        assertEquals(1, mServer.requestCount("/auth/deregister"));
    }

    @Test
    public void getAuthTokenAnswersLocalTypesFromStorageAndDeviceOnlyTypesEmpty() throws Exception {
        final String directedId = addStoredAccount("hank");
        // These three types are answered straight from the account's user data, unchanged.
        for (final String type : new String[] {"com.amazon.dcp.sso.token.cookie.xmain",
                "com.amazon.dcp.sso.token.device.devicetype", "com.amazon.dcp.sso.property.account.extratokens.x"}) {
            new AmazonAccountManager(mApp).setUserData(directedId, type, "value of " + type);
            assertEquals("value of " + type, getAuthToken("hank", type).getString(AccountManager.KEY_AUTHTOKEN));
        }
        // The two device-only types give an empty bundle, neither a value nor an error.
        assertTrue(getAuthToken("hank", "com.amazon.dcp.sso.token.device.adptoken").isEmpty());
        assertTrue(getAuthToken("hank", "com.amazon.dcp.sso.token.device.privatekey").isEmpty());
    }

    @Test
    public void getAuthTokenOfAnUnservedTypeOrUnknownAccountIsBadArguments() throws Exception {
        addStoredAccount("jack");
        // A token type that no sub-authenticator serves, and an account that AccountManager does
        // not know, both give BAD_ARGUMENTS.
        assertEquals(AccountManager.ERROR_CODE_BAD_ARGUMENTS,
                getAuthToken("jack", "com.example.unserved").getInt(AccountManager.KEY_ERROR_CODE));
        assertEquals(AccountManager.ERROR_CODE_BAD_ARGUMENTS,
                getAuthToken("nobody", ACCESS_TOKEN).getInt(AccountManager.KEY_ERROR_CODE));
    }

    @Test
    public void twoAccessTokenRequestsInFlightShareOneRefreshThroughTheSubAuthenticator() throws Exception {
        final String directedId = addStoredAccount("kim");
        final TestSupport.Answers first = new TestSupport.Answers();
        final TestSupport.Answers second = new TestSupport.Answers();
        // Both requests go out before either answer is read. The single /auth/token request below
        // shows the second one was served by the same refresh.
        mAuthenticator.getAuthToken(first, new Account("kim", TYPE), ACCESS_TOKEN, null);
        mAuthenticator.getAuthToken(second, new Account("kim", TYPE), ACCESS_TOKEN, null);
        final String token = first.next().getString(AccountManager.KEY_AUTHTOKEN);
        assertEquals(token, second.next().getString(AccountManager.KEY_AUTHTOKEN));
        assertEquals(1, mServer.requestCount("/auth/token"));
        // The token handed out is encrypted per account; decrypting it with that account's
        // encryptor must give the stored value.
        assertEquals(mStorage.getToken(directedId, ACCESS_TOKEN), new AccountTokenEncryptor(mApp, directedId).decryptToken(token));
    }

    @Test
    public void twoAccountsAskingForOneTokenTypeAtOnceEachGetTheirOwn() throws Exception {
        final TestSupport.Answers kim = new TestSupport.Answers();
        final TestSupport.Answers lou = new TestSupport.Answers();
        addStoredAccount("kim");
        final String louId = addStoredAccount("lou");
        // The same token type is in flight for two accounts. They must not be merged, so lou's
        // answer names lou and carries lou's own token.
        mAuthenticator.getAuthToken(kim, new Account("kim", TYPE), ACCESS_TOKEN, null);
        mAuthenticator.getAuthToken(lou, new Account("lou", TYPE), ACCESS_TOKEN, null);
        kim.next();
        final Bundle answer = lou.next();
        assertEquals("lou", answer.getString(AccountManager.KEY_ACCOUNT_NAME));
        assertEquals(mStorage.getToken(louId, ACCESS_TOKEN),
                new AccountTokenEncryptor(mApp, louId).decryptToken(answer.getString(AccountManager.KEY_AUTHTOKEN)));
    }

    @Test
    public void aSubAuthenticatorThatCannotBeBoundFailsEachRequestForItsType() throws Exception {
        addStoredAccount("max");
        // Binding fails from here on. The loop checks that the second request fails with
        // REMOTE_EXCEPTION as well, not only the first.
        shadowOf(mApp).declareComponentUnbindable(new ComponentName(mApp, OAuthSubAuthenticatorService.class));
        for (int request = 0; request < 2; request++) {
            assertEquals(AccountManager.ERROR_CODE_REMOTE_EXCEPTION,
                    getAuthToken("max", ACCESS_TOKEN).getInt(AccountManager.KEY_ERROR_CODE));
        }
    }

    @Test
    public void getAuthTokenOfADmsTypeComesFromTheDmsTokenExchange() throws Exception {
        final String directedId = addStoredAccount("pat");
        declareDmsSubAuthenticator("com.example.dms", "com.example.dms.token");
        // The decrypted token must start with the type, the directed id and colons, which is the
        // shape of the stub's /dms/token reply. A single request to that path shows the token came
        // from that exchange.
        final String token = getAuthToken("pat", "com.example.dms.token").getString(AccountManager.KEY_AUTHTOKEN);
        assertTrue(new AccountTokenEncryptor(mApp, directedId).decryptToken(token)
                .startsWith("com.example.dms.token:" + directedId + ":"));
        assertEquals(1, mServer.requestCount("/dms/token"));
    }

    @Test
    public void updateCredentialsSetsAnAttributeOrRefreshesTheAccessToken() throws Exception {
        final String directedId = addStoredAccount("lee");
        final String key = "com.amazon.dcp.sso.property.nickname";
        final TestSupport.Answers answers = new TestSupport.Answers();
        // A property key with a value bundle sets the attribute on the server and in user data.
        // The answer carries the value under value_key.
        mAuthenticator.updateCredentials(answers, new Account("lee", TYPE), key, TestSupport.bundle(key, "Lee"));
        assertEquals("Lee", answers.next().getString("value_key"));
        assertEquals("Lee", new AmazonAccountManager(mApp).getUserData(directedId, key));
        assertEquals(1, mServer.requestCount("/customer/attribute/set"));

        // The access-token type with no options refreshes the token instead, with one /auth/token
        // request.
        mAuthenticator.updateCredentials(answers, new Account("lee", TYPE), ACCESS_TOKEN, null);
        final String token = answers.next().getString(AccountManager.KEY_AUTHTOKEN);
        assertEquals(mStorage.getToken(directedId, ACCESS_TOKEN), new AccountTokenEncryptor(mApp, directedId).decryptToken(token));
        assertEquals(1, mServer.requestCount("/auth/token"));
    }

    @Test
    public void confirmCredentialsEditPropertiesAndHasFeaturesAreUnsupported() throws Exception {
        final Account account = new Account(TYPE, TYPE);
        final TestSupport.Answers answers = new TestSupport.Answers();
        mAuthenticator.confirmCredentials(answers, account, null);
        mAuthenticator.editProperties(answers, TYPE);
        mAuthenticator.hasFeatures(answers, account, new String[0]);
        // Answers are read in call order, and each error message must name its own operation.
        for (final String operation : new String[] {"confirmCredentials", "editProperties", "hasFeatures"}) {
            final Bundle error = answers.next();
            assertEquals(AccountManager.ERROR_CODE_UNSUPPORTED_OPERATION, error.getInt(AccountManager.KEY_ERROR_CODE));
            assertTrue(error.getString(AccountManager.KEY_ERROR_MESSAGE).contains(operation));
        }
    }

    @Test
    public void expireAccessTokenReceiverExpiresTheNamedMatchingTokenOrAll() throws Exception {
        final String mia = addStoredAccount("mia");
        final String ned = addStoredAccount("ned");
        final Intent expire = new Intent("com.amazon.dcp.sso.EXPIRE_ACCESS_TOKEN");
        // Given a directed id and that account's current token, only mia's token is expired; ned's
        // stays.
        new OAuthSubAuthenticator.ExpireAccessTokenReceiver().onReceive(mApp, new Intent(expire)
                .putExtra("directed_id_to_expire", mia).putExtra("access_token", mStorage.getToken(mia, ACCESS_TOKEN)));
        // The expiry is checked by polling, so the test passes even if the receiver finishes
        // later.
        TestSupport.waitFor(() -> mStorage.getToken(mia, ACCESS_TOKEN) == null);
        assertNotNull(mStorage.getToken(ned, ACCESS_TOKEN));
        // The intent with no extras expires every account's token.
        new OAuthSubAuthenticator.ExpireAccessTokenReceiver().onReceive(mApp, expire);
        TestSupport.waitFor(() -> mStorage.getToken(ned, ACCESS_TOKEN) == null);
    }

    @Test
    public void aPackageChangeMakesTheRegistryRescan() throws Exception {
        addStoredAccount("olga");
        final PackageManager packageManager = mApp.getPackageManager();
        final ComponentName subAuthenticator = new ComponentName(mApp, OAuthSubAuthenticatorService.class);
        // While the sub-authenticator is disabled, no one serves the access-token type, so the
        // request gives BAD_ARGUMENTS.
        packageManager.setComponentEnabledSetting(subAuthenticator, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        assertEquals(AccountManager.ERROR_CODE_BAD_ARGUMENTS,
                getAuthToken("olga", ACCESS_TOKEN).getInt(AccountManager.KEY_ERROR_CODE));

        packageManager.setComponentEnabledSetting(subAuthenticator, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 0);
        // The package broadcast, delivered once the main looper idles, makes the registry rescan.
        // After that the re-enabled sub-authenticator serves the type again.
        mApp.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + mApp.getPackageName())));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(getAuthToken("olga", ACCESS_TOKEN).getString(AccountManager.KEY_AUTHTOKEN));
    }

    /**
     * Makes one addAccount call and returns its first answer.
     */
    private Bundle addAccount(final Bundle options) throws Exception {
        final TestSupport.Answers answers = new TestSupport.Answers();
        mAuthenticator.addAccount(answers, TYPE, null, null, options);
        return answers.next();
    }

    private Bundle getAuthToken(final String name, final String tokenType) throws Exception {
        final TestSupport.Answers answers = new TestSupport.Answers();
        mAuthenticator.getAuthToken(answers, new Account(name, TYPE), tokenType, null);
        return answers.next();
    }

    /** Puts a server-registered account into the storage and into AccountManager. */
    private String addStoredAccount(final String login) throws Exception {
        final String directedId = TestSupport.addRegisteredAccount(mApp, login);
        AccountManager.get(mApp).addAccountExplicitly(new Account(login, TYPE), null, null);
        return directedId;
    }

    /** Installs another package whose sub-authenticator declares the token type with dms="true". */
    private void declareDmsSubAuthenticator(final String packageName, final String tokenType) {
        // The test app's own sub-authenticator declaration serves as the base; the proxy below
        // rewrites only its attribute values.
        final XmlResourceParser declaration = mApp.getResources().getXml(R.xml.oauth_sub_authenticator);
        // Any two-argument getAttributeValue returns "true" for the dms attribute and tokenType
        // for every other attribute. All other calls go to the real parser.
        final XmlResourceParser dms = (XmlResourceParser) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {XmlResourceParser.class}, (proxy, method, args) -> "getAttributeValue".equals(method.getName())
                        && args.length == 2 ? ("dms".equals(args[1]) ? "true" : tokenType) : method.invoke(declaration, args));
        // Resources that the package manager shadow hands out for the fake package. getXml returns
        // the rewritten parser whatever id is asked for.
        ShadowPackageManager.resources.put(packageName, new Resources(mApp.getAssets(),
                mApp.getResources().getDisplayMetrics(), mApp.getResources().getConfiguration()) {
            @Override
            public XmlResourceParser getXml(final int id) {
                return dms;
            }
        });
        final ServiceInfo service = new ServiceInfo();
        service.packageName = packageName;
        service.name = packageName + ".SubAuthenticatorService";
        service.metaData = new Bundle();
        // Meta-data that marks the service as a sub-authenticator. Its value only stands for a
        // resource id, which the getXml above ignores.
        service.metaData.putInt("com.amazon.dcp.sso.AccountSubAuthenticator", 1);
        final PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = service.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(mApp.getPackageManager()).installPackage(info);
        shadowOf(mApp.getPackageManager()).addOrUpdateService(service);
        // The intent filter lets the registry's query for the sub-authenticator action find the
        // fake service.
        shadowOf(mApp.getPackageManager()).addIntentFilterForService(new ComponentName(packageName, service.name),
                new IntentFilter("com.amazon.dcp.sso.AccountSubAuthenticator"));
    }

    private String assertRegistered(final Bundle answer, final String login) {
        assertEquals(login, answer.getString(AccountManager.KEY_ACCOUNT_NAME));
        assertEquals(TYPE, answer.getString(AccountManager.KEY_ACCOUNT_TYPE));
        // Looks up the directed id from the login, then checks the device name and refresh token
        // that registration must have stored.
        final String directedId = BackwardsCompatiabilityHelper.getDirectedId(mApp, TYPE, login);
        assertEquals(login + "'s device",
                new AmazonAccountManager(mApp).getUserData(directedId, "com.amazon.dcp.sso.property.devicename"));
        assertNotNull(mStorage.getToken(directedId, "com.amazon.dcp.sso.token.oauth.amazon.refresh_token"));
        return directedId;
    }
}
