/*
 * Owns one CancellationTokenImpl for its whole life: cancel() forwards to it, and getToken returns
 * it as the abstract CancellationToken, which has no cancel method.
 */
package tasks;

import androidx.annotation.NonNull;

/**
 * Controls Cancellation Tokens used with the Task API.
 */
public class CancellationTokenSource {
    public final CancellationTokenImpl token;

    public CancellationTokenSource() {
        this.token = new CancellationTokenImpl();
    }

    public void cancel() {
        this.token.cancel();
    }

    @NonNull
    public CancellationToken getToken() {
        return this.token;
    }
}
