/*
 * One value for each registration stage; None also covers an account that does not exist yet.
 */
package cz.dorvezo.libsoftphone.data;

/**
 * Registration of an account with its server.
 */
public enum RegistrationState {
	/** Not registered, and not trying (disabled account, or none yet). */
	None,
	InProgress,
	Registered,
	Error
}
