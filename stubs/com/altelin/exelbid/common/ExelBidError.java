// Stand-in for the ExelBid SDK's load errors (com.altelin.exelbid.common.ExelBidError).
package com.altelin.exelbid.common;

public enum ExelBidError {
    NETWORK_EXCEPTION("Network exception"),
    NO_FILL("No fill");

    private final String mErrorMessage;

    ExelBidError(String errorMessage) {
        mErrorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }
}
