package com.st.st25sdk;

/**
 * Error raised by the SDK, with its code and, for some codes, the data that goes with it.
 */
public class STException extends Exception {

    /**
     * Kinds of error.
     */
    public enum STExceptionCode {
        BAD_PARAMETER,
        NOT_SUPPORTED,
        INVALID_DATA,
        TRANSCEIVE_EVAL_MODE,
        RFREADER_NO_RESPONSE,
        RFREADER_FAILURE,
        /**
         * The tag answered with an error status.
         */
        CMD_FAILED
    }

    private final STExceptionCode mError;

    private final byte[] mErrorData;

    /**
     * @param error the error code
     */
    public STException(STExceptionCode error) {
        this(error, null);
    }

    /**
     * @param error the error code
     * @param data  the data that goes with the error
     */
    public STException(STExceptionCode error, byte[] data) {
        super(error.toString());
        mError = error;
        mErrorData = data;
    }

    /**
     * @return the error code
     */
    public STExceptionCode getError() {
        return mError;
    }

    /**
     * @return the data that goes with the error, or null
     */
    public byte[] getErrorData() {
        return mErrorData;
    }
}
