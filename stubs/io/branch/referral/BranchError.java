// Stand-in for Branch (attribution and deep links, not served): an error of a Branch call.
package io.branch.referral;

public class BranchError {

    private final String message;

    public BranchError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
