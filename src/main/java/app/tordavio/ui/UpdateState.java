/*
 * Stages of an update: idle, downloading, checking, done or failed.
 */
package app.tordavio.ui;

public enum UpdateState {
    IDLE,
    DOWNLOADING,
    CHECKING,
    DONE,
    FAILED
}
