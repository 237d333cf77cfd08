package com.dalvinor;

/**
 * Profile edit (layout usersetup): the sign-up form filled from the preferences, saved with updateuser.
 */
public class UserSetup extends UserRegister {

	@Override
	protected boolean isSetup() {
		return true;
	}
}
