/*
 * Enumerates five license states, from UNKNOWN and TRIAL through TAMPERED.
 */
package app.tordavio.ui;

public enum LicenseState {

    UNKNOWN,

    TRIAL,

    LICENSED,

    EXPIRED,

    TAMPERED;
}
