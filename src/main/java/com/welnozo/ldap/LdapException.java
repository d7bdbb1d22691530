package com.welnozo.ldap;

/** Failure of an LDAP connection, search or bind; unchecked. */
public class LdapException extends RuntimeException {

	public LdapException(String message) {
		super(message);
	}

	/**
	 * Keeps the cause so the underlying failure stays in traces.
	 */
	public LdapException(String message, Throwable cause) {
		super(message, cause);
	}

}
