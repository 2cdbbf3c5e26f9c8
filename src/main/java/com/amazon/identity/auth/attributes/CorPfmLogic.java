/*
 * Reads and writes three user data values per account: COR, PFM and the confidence name.
 * fetchCorPfm asks the server and overwrites all three, while fetchCorPfmIfNotSet prefers what is
 * stored. setCORPFM writes the customer's values and marks them CUSTOMER_PROVIDED. One instance
 * serves the process and is rebuilt when a different application context is passed in.
 */
package com.amazon.identity.auth.attributes;

import android.content.Context;

import com.amazon.identity.auth.accounts.AmazonAccountManager;
import com.amazon.identity.auth.attributes.CORPFMResponse.ComputationConfidenceValue;
import com.amazon.identity.auth.device.framework.AsyncAmazonWebserviceCaller;
import com.amazon.identity.auth.device.framework.ServiceWrappingContext;
import com.amazon.identity.auth.device.framework.Tracer;
import com.amazon.identity.auth.device.framework.Value;
import com.amazon.identity.auth.device.storage.DataStorage;
import com.amazon.identity.auth.device.utils.AccountConstants;
import com.amazon.identity.auth.device.utils.JSONHelpers;
import com.amazon.identity.auth.device.utils.MAPLog;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * COR and PFM of each account, kept as its user data; the device default (used when there is no
 * account) is kept under the anonymous account and fetched with the device's anonymous credentials.
 */
public class CorPfmLogic {
    private static final String TAG = CorPfmLogic.class.getName();
    private static final String KEY_COR = "com.amazon.dcp.sso.property.account.cor";
    private static final String KEY_PFM = "com.amazon.dcp.sso.property.account.pfm";
    private static final String KEY_CONFIDENCE = "com.amazon.dcp.sso.property.account.corpfm.confidence";

    /**
     * Guarded by the synchronized getInstance.
     */
    private static CorPfmLogic sInstance;

    private final ServiceWrappingContext mContext;

    private CorPfmLogic(final Context appContext) {
        mContext = ServiceWrappingContext.create(appContext);
    }

    public static synchronized CorPfmLogic getInstance(final Context context) {
        final Context appContext = context.getApplicationContext();
        // Compares by identity, so an instance built around one application context is not reused
        // for another.
        if (sInstance == null || sInstance.mContext.getBaseContext() != appContext) {
            sInstance = new CorPfmLogic(appContext);
        }
        return sInstance;
    }

    /**
     * Fetches from the server and stores; null when the account is unknown or the request fails.
     */
    public CORPFMResponse fetchCorPfm(final String directedId, final Tracer tracer) {
        final DataStorage storage = mContext.getDataStorage();
        if (!isKnown(directedId)) {
            MAPLog.e(TAG, "Cannot fetch COR/PFM of an unknown account");
            return null;
        }

        // For the device default, the web service caller gets a null directed id in place of an
        // account.
        final boolean deviceDefault = AccountConstants.AmazonAccountInformation.ANONYMOUS_ACCOUNT.equals(directedId);
        final CORPFMResponse response;
        try {
            final JSONObject answer = new AsyncAmazonWebserviceCaller(mContext, deviceDefault ? null : directedId,
                    tracer).postJsonSynchronously("/corpfm", new JSONObject(), true);
            // getString throws for a missing confidence and valueOf throws for an unknown name;
            // both end in the catch below.
            response = new CORPFMResponse(
                    JSONHelpers.getStringOrDefault(answer, "cor", null),
                    JSONHelpers.getStringOrDefault(answer, "pfm", null),
                    ComputationConfidenceValue.valueOf(answer.getString("confidence")));
        } catch (final IOException | JSONException | IllegalArgumentException e) {
            MAPLog.e(TAG, "Fetching COR/PFM failed", e);
            return null;
        }

        // Written only after the whole answer parsed, so a failed fetch leaves the stored values
        // as they were. A missing cor or pfm is written as null.
        storage.setUserData(directedId, KEY_COR, response.getCOR());
        storage.setUserData(directedId, KEY_PFM, response.getPFM());
        storage.setUserData(directedId, KEY_CONFIDENCE, response.getComputationConfidenceValue().name());
        return response;
    }

    public CORPFMResponse fetchCorPfmIfNotSet(final String directedId, final Tracer tracer) {
        final CORPFMResponse stored = readStored(directedId);
        // A stored value is returned without asking the server, however old it is.
        return stored != null ? stored : fetchCorPfm(directedId, tracer);
    }

    /**
     * The result is dropped here, and the finally ends the trace even when the fetch throws.
     */
    public void fetchCorPfmIfNotSet(final String directedId) {
        final Tracer tracer = Tracer.getNewTracer("CorPfmLogic:fetchCorPfmIfNotSet");
        try {
            fetchCorPfmIfNotSet(directedId, tracer);
        } finally {
            tracer.finishTrace();
        }
    }

    /**
     * Values set here are the customer's. A null Value leaves that value as it is; a Value holding
     * null removes it.
     */
    public void setCORPFM(final String directedId, final Value<String> cor, final Value<String> pfm) {
        final DataStorage storage = mContext.getDataStorage();
        if (!isKnown(directedId)) {
            MAPLog.e(TAG, "Cannot set COR/PFM of an unknown account");
            return;
        }
        // Example: setCORPFM(id, a Value holding "US", null) writes only COR and marks the pair
        // CUSTOMER_PROVIDED. With both null, nothing changes, not even the confidence.
        if (cor == null && pfm == null) {
            return;
        }
        if (cor != null) {
            storage.setUserData(directedId, KEY_COR, cor.getValue());
        }
        if (pfm != null) {
            storage.setUserData(directedId, KEY_PFM, pfm.getValue());
        }
        // Set even when a Value holds null, so removing a value still marks the pair as the
        // customer's.
        storage.setUserData(directedId, KEY_CONFIDENCE, ComputationConfidenceValue.CUSTOMER_PROVIDED.name());
    }

    private CORPFMResponse readStored(final String directedId) {
        // A null id has no stored values, so fetchCorPfmIfNotSet goes on to fetch.
        if (directedId == null) {
            return null;
        }
        final DataStorage storage = mContext.getDataStorage();
        final String cor = storage.getUserData(directedId, KEY_COR);
        final String pfm = storage.getUserData(directedId, KEY_PFM);
        // Either value alone counts as stored; only when both are missing is the pair not set.
        if (cor == null && pfm == null) {
            return null;
        }
        // Without a stored confidence, the values read as COMPUTED.
        ComputationConfidenceValue confidence = ComputationConfidenceValue.COMPUTED;
        final String storedConfidence = storage.getUserData(directedId, KEY_CONFIDENCE);
        if (storedConfidence != null) {
            confidence = ComputationConfidenceValue.valueOf(storedConfidence);
        }
        return new CORPFMResponse(cor, pfm, confidence);
    }

    private boolean isKnown(final String directedId) {
        // The anonymous account counts as known without asking the account manager, since it holds
        // the device default.
        return AccountConstants.AmazonAccountInformation.ANONYMOUS_ACCOUNT.equals(directedId)
                || new AmazonAccountManager(mContext).doesAccountExist(directedId);
    }
}
