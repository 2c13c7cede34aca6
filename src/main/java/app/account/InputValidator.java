package app.account;

/**
 * Utility helpers used to validate user-entered account data.
 */
public class InputValidator {
	
	/** 
	 * Returns true when the value is missing or shorter than six characters.
	 */
    public static boolean isTooShortSix(String code) {
        // Null counts as too short, so callers need no separate null check. The length is in
        // UTF-16 chars.
        return code == null || code.length() < 6;
    }
    
    /** 
	 * Returns true when the value is missing or shorter than four characters.
	 */
    public static boolean isTooShortFour(String inviteCode) {
        return inviteCode == null || inviteCode.length() < 4;
    }
	
	/**
	 * Returns true when the provided password is missing or shorter than four characters.
	 */
	public static boolean isPasswordTooShort(final String password) {
		return (password == null) || (password.length() < 4);
	}

	/**
	 * Returns true when the provided user name is missing or shorter than three characters.
	 */
	public static boolean isUserNameTooShort(final String userName) {
		// "ab" fails and "abc" passes. No trimming is done here, so spaces count.
		return (userName == null) || (userName.length() < 3);
	}

}
