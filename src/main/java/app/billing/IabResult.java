/*
 * Holds a billing response code and optional message; code 0 counts as success and any other code
 * as failure.
 */
package app.billing;

public class IabResult {
    String message;
    int responseCode;

    public IabResult(int responseCode, String message) {
        this.responseCode = responseCode;
        // Blank or whitespace-only messages leave message null, so toString then prints
        // "IabResult: null".
        if (message != null && message.trim().length() != 0) {
            this.message = message;
        }
    }

    public String getMessage() {
        return this.message;
    }

    public int getResponseCode() {
        return this.responseCode;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    public boolean isSuccess() {
        return this.responseCode == 0;
    }

    @Override
    public String toString() {
        return "IabResult: " + getMessage();
    }
}
