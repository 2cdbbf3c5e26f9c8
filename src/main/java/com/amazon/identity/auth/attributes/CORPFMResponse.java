/*
 * An immutable holder for the values CorPfmLogic reads from storage or the server. Either string
 * may be null when that value is absent, and nothing checks the three fields against each other.
 */
package com.amazon.identity.auth.attributes;

/**
 * An account's country of residence (COR) and preferred marketplace (PFM), and whether the
 * customer chose them or the server computed them.
 */
public class CORPFMResponse {
    /**
     * Stored with name() and read back with valueOf.
     */
    public enum ComputationConfidenceValue {
        CUSTOMER_PROVIDED,
        COMPUTED
    }

    private final String mCor;
    private final String mPfm;
    private final ComputationConfidenceValue mConfidence;

    public CORPFMResponse(final String cor, final String pfm, final ComputationConfidenceValue confidence) {
        mCor = cor;
        mPfm = pfm;
        mConfidence = confidence;
    }

    public String getCOR() {
        return mCor;
    }

    public String getPFM() {
        return mPfm;
    }

    public ComputationConfidenceValue getComputationConfidenceValue() {
        return mConfidence;
    }
}
