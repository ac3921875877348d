/*
 * Checked exception with no message or fields, so callers must catch or declare it.
 */
package ca.valdelix.android.phoneportal.data;

/**
 * Thrown when the portal refuses the session (403) and signing in again with the stored
 * credentials does not help.
 */
public class SessionException extends Exception {

	private static final long serialVersionUID = 2451208474926127613L;

}
