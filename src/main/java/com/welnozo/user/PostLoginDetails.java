/*
 * Extends UserCredentials with what is known after a login: the client IP given at construction,
 * an intruder-lock flag, and a last logon date and failed-attempt count. The date and the count
 * stay null and zero until their setters are called.
 */
package com.welnozo.user;

import java.util.Date;

public class PostLoginDetails extends UserCredentials {
	
	
	/** Whether the account is locked by intruder detection. */
	private boolean lockedByIntruder;
	
	/** IP-Address of this client. */
	private String  clientIpAddress;

	public PostLoginDetails(String bankId, String clientIp) {
		super(bankId);
		this.clientIpAddress = clientIp;
	}

	/** IP-Address of this client. */
	public String getClientIpAddress() {
		return clientIpAddress;
	}

	/** IP-Address of this client. */
	public void setClientIpAddress(String clientIpAddress) {
		this.clientIpAddress = clientIpAddress;
	}

	private Date lastLogonDate;

	private int unsuccessfulAttempts;

	public Date getLastLogonDate() {
		return lastLogonDate;
	}

	public void setLastLogonDate(Date lastLogonDate) {
		this.lastLogonDate = lastLogonDate;
	}

	public boolean isLockedByIntruder() {
		return lockedByIntruder;
	}

	public void setLockedByIntruder(boolean lockedByIntruder) {
		this.lockedByIntruder = lockedByIntruder;
	}

	public int getUnsuccessfulAttempts() {
		return unsuccessfulAttempts;
	}

	public void setUnsuccessfulAttempts(int unsuccessfulAttempts) {
		this.unsuccessfulAttempts = unsuccessfulAttempts;
	}

	/**
	 * Prints only the lock flag and client IP; the inherited fields, last logon date and attempt
	 * count are left out.
	 */
	@Override
	public String toString() {
		StringBuffer ret = new StringBuffer("PostLogindetails-->");
		ret.append(":lockedByIntruder=").append(lockedByIntruder);
		ret.append(":clientIpAddress=").append(clientIpAddress);
		return ret.toString();
	}
	
}
