package com.quadaza.mowbly.policy;

public class PolicyException extends Exception {

    private static final long serialVersionUID = -5724576872155499852L;

    protected Throwable mCause;

    public PolicyException() {
        super();
    }

    public PolicyException(String message) {
        super(message);

    }

    /**
     * The cause is stored in mCause instead of being passed to super, which is why getCause is
     * overridden to return it.
     */
    public PolicyException(Throwable cause) {
        super();

        mCause = cause;
    }

    @Override
    public Throwable getCause() {
        return mCause;
    }

    @Override
    public String getMessage() {

        // If a cause exists then return its message.
        if (mCause != null) {
            // A wrapping exception reports its cause's message, so a violation shows the
            // constraint's own text.
            return mCause.getMessage();
        }

        // If not return the self stored message.
        return super.getMessage();
    }
}
