/*
 * Declares the lookups callers use to get UserCredentials, login details, full names and email
 * addresses by bank id, one at a time, as arrays or as maps, plus employee searches by first or
 * last name. Most methods declare CommunicationException; lookupEmployee and the two name searches
 * declare no checked exception.
 */
package com.welnozo.user;

import java.util.ArrayList;
import java.util.HashMap;

import javax.naming.CommunicationException;

/** Abstraction-root for user lookups within this project,
 * independent of the underlying storage.
 */
public interface UserInfoProvider {

	public abstract PostLoginDetails getPostLoginDetails(String bankId,
			String clientIp) throws CommunicationException;

	public abstract UserCredentials getUserCredentials(String bankId) throws CommunicationException;

	public abstract UserCredentials lookupUser(String bankId) throws CommunicationException;
	
	public abstract UserCredentials lookupEmployee(String bankId);

	public abstract HashMap<String, UserCredentials> lookupUsersCredentials(String[] bankIds) throws CommunicationException;

	public abstract String lookupUserName(String bankId) throws CommunicationException;

	public abstract HashMap<String, String> lookupUserNamesMap(String[] bankIds) throws CommunicationException;

	public abstract String[] lookupUserNames(String[] bankIds) throws CommunicationException;

	public abstract String lookupEmailId(String bankId) throws CommunicationException;

	public abstract String[] lookupEmailIds(String[] bankIds) throws CommunicationException;
	
	public abstract ArrayList<UserCredentials> lookupEmployeesByFirstName(String name);
	public abstract ArrayList<UserCredentials> lookupEmployeesByLastName(String name);

}
