package ca.valdelix.android.phoneportal.data;

/**
 * Thrown when the account request returns no accounts.
 */
public class NoAccountsException extends Exception {

	/**
	 * Kept fixed so that serialized instances stay compatible when the class changes.
	 */
	private static final long serialVersionUID = 6898127630443111983L;
	

}
