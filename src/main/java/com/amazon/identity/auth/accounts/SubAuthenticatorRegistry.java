/*
 * Builds a token-type map by querying services for the sub-authenticator action, reading each
 * one's XML meta-data and recording its description under every listed token type. The map is
 * built on the first lookup and kept until onRescanRequired clears it. Both are synchronized on
 * this registry, so a lookup never sees a half-built map. checkSignature reads no map state and
 * runs unsynchronized.
 */
package com.amazon.identity.auth.accounts;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.res.XmlResourceParser;

import com.amazon.identity.auth.device.utils.MAPLog;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Knows which sub-authenticator serves each token type. The services declare themselves with the
 * action and meta-data "com.amazon.dcp.sso.AccountSubAuthenticator", whose xml resource is
 * {@code <sub-authenticator tokenTypes="type1,type2" dms="false" />}. Scans lazily, after each
 * rescan request.
 */
public class SubAuthenticatorRegistry {
    private static final String TAG = SubAuthenticatorRegistry.class.getName();
    private static final String SUB_AUTHENTICATOR = "com.amazon.dcp.sso.AccountSubAuthenticator";

    private final Context mContext;
    /** Null until the next scan. */
    private Map<String, SubAuthenticatorDescription> mTokenTypeToSubAuthenticator;

    public SubAuthenticatorRegistry(final Context context) {
        mContext = context;
    }

    public synchronized void onRescanRequired() {
        // Clearing instead of rescanning moves the cost of a scan to the next lookup.
        mTokenTypeToSubAuthenticator = null;
    }

    public synchronized SubAuthenticatorDescription getSubAuthenticatorForTokenType(final String tokenType) {
        if (mTokenTypeToSubAuthenticator == null) {
            mTokenTypeToSubAuthenticator = scan();
        }
        // Null when no scanned service lists the token type.
        return mTokenTypeToSubAuthenticator.get(tokenType);
    }

    /**
     * Refuses a package other than this one that is not signed like this app.
     */
    public void checkSignature(final SubAuthenticatorDescription description)
            throws InvalidSubAuthenticatorDefinitionException {
        final String ownPackage = mContext.getPackageName();
        // The own package is accepted without a check. Any result other than SIGNATURE_MATCH
        // refuses, such as no match or an unknown package.
        if (!ownPackage.equals(description.packageName) && mContext.getPackageManager()
                .checkSignatures(ownPackage, description.packageName) != PackageManager.SIGNATURE_MATCH) {
            throw new InvalidSubAuthenticatorDefinitionException(
                    description.packageName + " is not signed like " + ownPackage);
        }
    }

    /**
     * The first service found for a token type serves it.
     */
    private Map<String, SubAuthenticatorDescription> scan() {
        final PackageManager packageManager = mContext.getPackageManager();
        final Map<String, SubAuthenticatorDescription> tokenTypeToSubAuthenticator =
                new HashMap<String, SubAuthenticatorDescription>();
        // GET_META_DATA is needed, or loadXmlMetaData would find no meta-data to load.
        for (final ResolveInfo resolveInfo : packageManager.queryIntentServices(new Intent(SUB_AUTHENTICATOR),
                PackageManager.GET_META_DATA)) {
            final ServiceInfo serviceInfo = resolveInfo.serviceInfo;
            // A bad definition skips only that service, and the scan goes on with the rest.
            try {
                readDefinition(packageManager, serviceInfo, tokenTypeToSubAuthenticator);
            } catch (final InvalidSubAuthenticatorDefinitionException e) {
                MAPLog.w(TAG, "Skipping sub-authenticator " + serviceInfo.name, e);
            }
        }
        MAPLog.i(TAG, "Sub-authenticators serve the token types " + tokenTypeToSubAuthenticator.keySet());
        return tokenTypeToSubAuthenticator;
    }

    private void readDefinition(final PackageManager packageManager, final ServiceInfo serviceInfo,
            final Map<String, SubAuthenticatorDescription> tokenTypeToSubAuthenticator)
            throws InvalidSubAuthenticatorDefinitionException {
        final XmlResourceParser parser = serviceInfo.loadXmlMetaData(packageManager, SUB_AUTHENTICATOR);
        if (parser == null) {
            throw new InvalidSubAuthenticatorDefinitionException("No " + SUB_AUTHENTICATOR + " meta-data");
        }
        try {
            int event = parser.next();
            // Skips the prolog to the first element, which is the root; a document with no
            // elements stops at END_DOCUMENT.
            while (event != XmlPullParser.START_TAG && event != XmlPullParser.END_DOCUMENT) {
                event = parser.next();
            }
            // Only a root named sub-authenticator counts, and only its tokenTypes attribute
            // supplies types.
            final String tokenTypes = event == XmlPullParser.START_TAG
                    && "sub-authenticator".equals(parser.getName()) ? parser.getAttributeValue(null, "tokenTypes") : null;
            if (tokenTypes == null) {
                throw new InvalidSubAuthenticatorDefinitionException("No sub-authenticator element with tokenTypes");
            }
            final SubAuthenticatorDescription description = new SubAuthenticatorDescription(serviceInfo.packageName,
                    serviceInfo.name, Boolean.parseBoolean(parser.getAttributeValue(null, "dms")));
            // Example: tokenTypes=" a, ,b" registers a and b. The blank entry is skipped, and a
            // type already claimed by an earlier service keeps that service.
            for (final String tokenType : tokenTypes.split(",")) {
                final String trimmed = tokenType.trim();
                if (!trimmed.isEmpty() && !tokenTypeToSubAuthenticator.containsKey(trimmed)) {
                    tokenTypeToSubAuthenticator.put(trimmed, description);
                }
            }
        } catch (final XmlPullParserException | IOException e) {
            throw new InvalidSubAuthenticatorDefinitionException("Unreadable meta-data", e);
        } finally {
            // Closed on every path, including the thrown errors.
            parser.close();
        }
    }
}
