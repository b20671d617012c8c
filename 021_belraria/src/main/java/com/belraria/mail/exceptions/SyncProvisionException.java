package com.belraria.mail.exceptions;

/**
 * This exception indicates that provisioning an account failed.
 *
 */
public class SyncProvisionException extends SyncLoginException {
	
	/**
	 * Extends SyncLoginException, so login-failure handlers also catch provisioning failures.
	 */
	private static final long serialVersionUID = 1L;

	/*
	 * Construct a new provisioning exception
	 */
	public SyncProvisionException(String errMsg) {
		super(errMsg);
	}
}
