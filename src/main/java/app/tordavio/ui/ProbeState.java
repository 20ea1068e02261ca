/*
 * Four probe states: waiting, testing, and the two outcomes.
 */
package app.tordavio.ui;

public enum ProbeState {
    WAITING,
    TESTING,
    OK,
    FAILED
}
