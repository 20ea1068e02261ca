/*
 * Outcome of probing a channel's stream addresses, from working to unreachable.
 */
package app.tordavio.ui;

public enum HostState {
    WORKING,
    GONE,
    BLOCKED,
    UNREACHABLE
}
