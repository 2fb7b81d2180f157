package com.galmelia.billing;

/**
 * Exception thrown when something went wrong with in-app billing.
 * An IabException has an associated IabResult (an error).
 * 
 */
public class IabException extends Exception {

	
	private static final long serialVersionUID = 1L;

	IabResult mResult;

    public IabException(int response, String message) {
        this(new IabResult(response, message));
    }

    public IabException(int response, String message, Exception cause) {
        this(new IabResult(response, message), cause);
    }

    public IabException(IabResult r) {
        this(r, null);
    }

    /**
     * The message comes from the result, and the result stays reachable through getResult.
     */
    public IabException(IabResult r, Exception cause) {
        super(r.getMessage(), cause);
        mResult = r;
    }

    public IabResult getResult() { return mResult; }
}
