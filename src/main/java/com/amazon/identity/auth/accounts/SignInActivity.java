/*
 * Pairs a launch intent with its caller's Callback through a static map keyed by a random request
 * id, because a Callback cannot travel in an intent. createIntent must run first to register the
 * callback, and the screen looks it up by the id extra. Whichever of onNavigation or onDestroy
 * removes the entry first answers it, so the callback is answered at most once. A screen started
 * without a registered id closes at once.
 */
package com.amazon.identity.auth.accounts;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.amazon.identity.auth.device.api.Callback;
import com.amazon.identity.auth.device.api.RegistrationType;
import com.amazon.identity.auth.device.framework.AsyncAmazonWebserviceCaller;
import com.amazon.identity.auth.device.framework.Tracer;
import com.amazon.identity.auth.device.utils.MAPLog;
import com.amazon.imp.R;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The sign-in screen: shows the server's sign-in page and, when the page returns to RETURN_URL
 * with an access token, registers the account with it and answers the callback of the add-account
 * request that opened the screen. Leaving the screen before that cancels the request.
 */
public class SignInActivity extends Activity {
    private static final String TAG = SignInActivity.class.getName();
    private static final String RETURN_URL = "com.amazon.imp://signin/return";
    private static final String EXTRA_REQUEST_ID = "com.amazon.identity.auth.accounts.SignInActivity.requestId";
    private static final String EXTRA_OPTIONS = "com.amazon.identity.auth.accounts.SignInActivity.options";

    /**
     * Concurrent, so the atomic remove decides which path answers a request. Entries live only as
     * long as the process does.
     */
    private static final Map<String, Callback> sPendingCallbacks = new ConcurrentHashMap<String, Callback>();

    private String mRequestId;
    private View mProgressBar;

    /**
     * The options are the add-account options; the access token is added to them.
     */
    static Intent createIntent(final Context context, final Bundle options, final Callback callback) {
        // A random UUID keeps the ids of overlapping requests apart.
        final String requestId = UUID.randomUUID().toString();
        sPendingCallbacks.put(requestId, callback);
        return new Intent(context, SignInActivity.class)
                .putExtra(EXTRA_REQUEST_ID, requestId)
                .putExtra(EXTRA_OPTIONS, options);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mRequestId = getIntent().getStringExtra(EXTRA_REQUEST_ID);
        // Also taken when the process restarted and the static map lost the entry, which leaves
        // nothing to answer.
        if (mRequestId == null || !sPendingCallbacks.containsKey(mRequestId)) {
            MAPLog.e(TAG, "No add-account request waits for this sign-in");
            finish();
            return;
        }
        setContentView(R.layout.apwebviewlayout);
        mProgressBar = findViewById(R.id.approgressbar);
        final WebView webView = findViewById(R.id.apwebview);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            @SuppressWarnings("deprecation")
            public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                return onNavigation(url);
            }

            @Override
            public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
                mProgressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(final WebView view, final String url) {
                mProgressBar.setVisibility(View.GONE);
            }
        });
        // The return address is percent-encoded, so its ':' and '/' stay inside the return_to
        // parameter.
        webView.loadUrl(AsyncAmazonWebserviceCaller.resolveUrl(this, "/signin?return_to=" + Uri.encode(RETURN_URL)));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only a real exit cancels. On a configuration change isFinishing is false, and the entry
        // stays for the recreated screen, which reads the same id from its intent. After
        // onNavigation has answered, remove finds nothing.
        final Callback callback = mRequestId != null && isFinishing() ? sPendingCallbacks.remove(mRequestId) : null;
        if (callback != null) {
            callback.onError(AccountsCallbackHelpers.getAccountManagerErrorBundle(
                    AccountManager.ERROR_CODE_CANCELED, "Sign-in was canceled"));
        }
    }

    /**
     * True when the navigation is the return to this screen, which then ends.
     */
    private boolean onNavigation(final String url) {
        // Any other page, including further pages of the sign-in flow, loads normally in the
        // WebView.
        if (!url.startsWith(RETURN_URL)) {
            return false;
        }
        // Removed before answering, so a later onDestroy cannot also cancel the request.
        final Callback callback = sPendingCallbacks.remove(mRequestId);
        final String accessToken = Uri.parse(url).getQueryParameter("access_token");
        if (callback == null) {
            MAPLog.w(TAG, "The add-account request was already answered");
        } else if (accessToken == null) {
            callback.onError(AccountsCallbackHelpers.getAccountManagerErrorBundle(
                    AccountManager.ERROR_CODE_BAD_AUTHENTICATION, "The sign-in page returned no access token"));
        } else {
            final Bundle addAccountOptions = getIntent().getBundleExtra(EXTRA_OPTIONS);
            // Copied, so the added token does not change the intent's extras.
            final Bundle options = addAccountOptions == null ? new Bundle() : new Bundle(addAccountOptions);
            options.putString("com.amazon.dcp.sso.AddAccount.options.AccessToken", accessToken);
            AccountManagerLogic.getInstance(this).registerAccount(RegistrationType.FROM_ACCESS_TOKEN, options,
                    callback, Tracer.getNewTracer("SignInActivity:RegisterAccount"));
        }
        // The entry is already removed, so onDestroy finds nothing to cancel; the registration has
        // been handed the callback.
        finish();
        return true;
    }
}
