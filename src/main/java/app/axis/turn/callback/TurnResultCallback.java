/*
 * Single callback that reports whether an operation succeeded, with an error string.
 */
package app.axis.turn.callback;

public interface TurnResultCallback {
    void onResult(boolean success, String error);
}
