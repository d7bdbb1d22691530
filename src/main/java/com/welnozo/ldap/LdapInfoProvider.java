/*
 * Looks up user and employee records in a directory through one LdapFetch held in a static field,
 * so each new instance rebinds the fetcher for all instances. Single and batch lookups fetch
 * SearchResult entries and turn their attributes into UserCredentials via fillInUserDetails, which
 * yields null for any entry not marked active, so such entries are dropped or reported as null.
 * Batch attribute lookups go through lookupAttrib, which places each value at its bank id's
 * position in the caller's array. authenticate asks the directory to check the password, then
 * reads the lock flag through getPostLoginDetails.
 */
package com.welnozo.ldap;

import com.welnozo.user.PostLoginDetails;
import com.welnozo.user.UserCredentials;
import com.welnozo.user.UserInfoProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import javax.naming.CommunicationException;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchResult;

public class LdapInfoProvider implements UserInfoProvider {

	/**
	 * The config path goes to LdapFetch.getInstance, and the result replaces the shared static
	 * fetcher.
	 */
	public LdapInfoProvider(String configFile) {
		ldapFetcher = LdapFetch.getInstance(configFile);
	}

	@Override
	public UserCredentials getUserCredentials(String bankId) {
		UserCredentials userCredentials = null;
		
		SearchResult oneResult = ldapFetcher.getAttribsOfUser(bankId);
		
		// Stays null when the directory has no entry for the id or the entry's employeestatus is
		// not "A".
		if (oneResult != null) {
			userCredentials = fillInUserDetails(oneResult.getAttributes());
		}
		System.out.println("getUserCredentials ::" + userCredentials);
		return userCredentials;
	} /* end getUserCredentials */
	
	@Override
	public PostLoginDetails getPostLoginDetails(String bankId, String clientIp) {
		
		SearchResult oneResult = ldapFetcher.getAttribsOfUser(bankId);
		if (oneResult == null) {
			return null;
		}
		UserCredentials creds = fillInUserDetails(oneResult.getAttributes());
		// The details carry only the entry's uid, the lock flag and the given client IP.
		PostLoginDetails pgl = fillInPostDetails(oneResult.getAttributes(), clientIp);
		
		System.out.println("getPostLoginDetails ::" + pgl);
		return pgl;
	} /* end getPostLoginDetails */

	@Override
	public String[] lookupEmailIds(String[] bankIds) {
		return lookupAttrib(bankIds, "mail");
	}

	@Override
	public UserCredentials lookupUser(String bankId) {
		System.out.println("lookupUser :" + bankId);
		return getUserCredentials(bankId);
	}
	
	@Override
	public UserCredentials lookupEmployee(String bankId) {
		System.out.println("lookupUser :" + bankId);
		UserCredentials creds = getUserCredentials(bankId);
		// Returns null both when no active entry exists and when the entry reports itself as a
		// vendor.
		if (( creds != null) && (creds.isVendor())){	
			creds = null;
		}
		return creds;
	}

	@Override
	public String[] lookupUserNames(String[] bankIds) {
		return lookupAttrib(bankIds, "fullname");
	}
	
	@Override
	public HashMap<String, String> lookupUserNamesMap(String[] bankIds) {
		HashMap<String,String> namesMap=new HashMap<String, String>(bankIds.length);
		// Sorts the caller's array in place so equal ids sit next to each other, which
		// lookupAttrib needs to copy one value to repeated ids; the map then keeps one entry per
		// id.
		Arrays.sort(bankIds);
		String[] fullNames = lookupUserNames(bankIds);
		for(int index=0; index < bankIds.length; index++) {
			namesMap.put(bankIds[index], fullNames[index]);
		}
		return namesMap;
	}
	
	public HashMap<String, UserCredentials> lookupUsersCredentials(String[] bankIds) {
		HashMap <String, UserCredentials> retMap = new HashMap<String, UserCredentials>(bankIds.length);
		// Results are read by the same index as bankIds; missing or inactive entries are skipped,
		// and map keys come from each entry's uid rather than the requested id.
		SearchResult[] results = ldapFetcher.getAttribsForUsers(bankIds);
		UserCredentials creds = null;
		if (results != null) {
			for (int resIndex = 0 ; resIndex < bankIds.length; resIndex++ ) {
				if( results[resIndex] != null) {
					creds = fillInUserDetails(results[resIndex].getAttributes());
					if (creds != null) {
						retMap.put(creds.getBankId(),creds);
					}
				}
			}
		}
		else {
			return retMap;
		}
		return retMap;
	}
	
	@Override
	public String lookupEmailId(String bankId) {
		System.out.println("lookupEmailIds:: ");
		return ldapFetcher.getAttribForEmployee(bankId,"mail");
	}
	
	@Override
	public String lookupUserName(String bankId) {
		System.out.println("lookupUserNames:: ");
		return ldapFetcher.getAttribForEmployee(bankId,"fullname");
	}
	
	public String lookupUserBankId(String name) {
		return ldapFetcher.getAttribForEmployee(name,"uid");
	}
	
	public ArrayList<UserCredentials> lookupUsersByName(String name) throws CommunicationException {
		ArrayList<SearchResult> results = ldapFetcher.searchByName(name);
		// The fetched list's size is read directly, so it must not be null; inactive entries are
		// left out, so the list can be shorter than the number of matches.
		ArrayList<UserCredentials> users = new ArrayList<UserCredentials>(results.size());
		UserCredentials creds = null;
		for (int resIndex = 0 ; resIndex < results.size(); resIndex++ ) {
			creds = fillInUserDetails(results.get(resIndex).getAttributes());
			if(creds != null){
				users.add(creds);
			}
		}
		System.out.println("lookupUserByNameMap ::" + users);
		return users;
	}
	
	/**
	 * Same conversion as lookupUsersByName, applied to the fetcher's first-name employee search.
	 */
	public ArrayList<UserCredentials> lookupEmployeesByFirstName(String name){
		ArrayList<SearchResult> results = ldapFetcher.searchEmployeesByFirstName(name);
		ArrayList<UserCredentials> users = new ArrayList<UserCredentials>(results.size());
		UserCredentials creds = null;
		for (int resIndex = 0 ; resIndex < results.size(); resIndex++ ) {
			creds = fillInUserDetails(results.get(resIndex).getAttributes());
			if(creds != null){
				users.add(creds);
			}
		}
		System.out.println("lookupUserByNameMap ::" + users);
		return users;
	}
	
	public ArrayList<UserCredentials> lookupEmployeesByLastName(String name){
		ArrayList<SearchResult> results = ldapFetcher.searchEmployeesByLastName(name);
		ArrayList<UserCredentials> users = new ArrayList<UserCredentials>(results.size());
		UserCredentials creds = null;
		for (int resIndex = 0 ; resIndex < results.size(); resIndex++ ) {
			creds = fillInUserDetails(results.get(resIndex).getAttributes());
			if(creds != null){
				users.add(creds);
			}
		}
		System.out.println("lookupUserByNameMap ::" + users);
		return users;
	}
	
	public ArrayList<UserCredentials> lookupByFirstName(String name){
		ArrayList<SearchResult> results = ldapFetcher.searchByFirstName(name);
		ArrayList<UserCredentials> users = new ArrayList<UserCredentials>(results.size());
		UserCredentials creds = null;
		for (int resIndex = 0 ; resIndex < results.size(); resIndex++ ) {
			creds = fillInUserDetails(results.get(resIndex).getAttributes());
			if(creds != null){
				users.add(creds);
			}
		}
		System.out.println("lookupUserByNameMap ::" + users);
		return users;
	}
	
	public ArrayList<UserCredentials> lookupByLastName(String name){
		ArrayList<SearchResult> results = ldapFetcher.searchByLastName(name);
		ArrayList<UserCredentials> users = new ArrayList<UserCredentials>(results.size());
		UserCredentials creds = null;
		for (int resIndex = 0 ; resIndex < results.size(); resIndex++ ) {
			creds = fillInUserDetails(results.get(resIndex).getAttributes());
			if(creds != null){
				users.add(creds);
			}
		}
		System.out.println("lookupUserByNameMap ::" + users);
		return users;
	}
	
	public boolean authenticate(String bankId, String password) {
		boolean valid = ldapFetcher.authenticate(bankId, password);
		PostLoginDetails pgl = null;
		if(valid){
			// The lock check runs only after the directory accepts the password; a null IP is
			// passed because only the lock flag is read.
			pgl = getPostLoginDetails(bankId, null);
			if(pgl.isLockedByIntruder()){
				// A locked account fails with an LdapException even though the password was
				// accepted.
				throw new LdapException("Your Account is Locked, visit RPT to unlock.");
			}
		}
		
		
		return valid;
	}
	
	public static UserCredentials fillInUserDetails(Attributes attribs ) {
		UserCredentials userCreds=null;
		// Only employeestatus exactly "A" counts as active; a missing attribute or any other value
		// makes this return null.
		String empStatus = LdapUtil.getValueFromAttrib(attribs, "employeestatus");
		boolean employeeActive = false;
		if(empStatus != null){
			employeeActive = empStatus.equals("A");
		}
		
		if(employeeActive){
			userCreds = new UserCredentials(LdapUtil.getValueFromAttrib(attribs, "uid"));
			userCreds.setTitle(LdapUtil.getValueFromAttrib(attribs, "title"));
			userCreds.setEmailId(LdapUtil.getValueFromAttrib(attribs, "mail"));
			String vendorOrEmployee = LdapUtil.getValueFromAttrib(attribs, "employeetype");
			boolean isEmployee=false;
			if(vendorOrEmployee != null){
				// Only the exact value "Employee" sets the employee flag; a missing employeetype
				// counts as not an employee.
				isEmployee = vendorOrEmployee.equals("Employee");
			}
			userCreds.setEmployee(isEmployee);
			String fullName = LdapUtil.getValueFromAttrib(attribs, "fullname");
			// fullname is read as "last,first": "Doe,Jane" gives last name "Doe" and first name
			// "Jane"; parts are not trimmed, and a name without a comma leaves the first name
			// null.
			String[] namesSplit = fullName == null ? new String[0] : fullName.split(",");
			userCreds.setLastName(namesSplit.length > 0 ? namesSplit[0] : null);
			userCreds.setFirstName(namesSplit.length > 1 ? namesSplit[1] : null);
		}
		return userCreds;
	}
	
	public static PostLoginDetails fillInPostDetails(Attributes attribs , String ip) {
		PostLoginDetails pgl = new PostLoginDetails(LdapUtil.getValueFromAttrib(attribs, "uid"), ip);
		// Only the exact string "TRUE" marks the account locked; "true" or a missing attribute
		// leaves it unlocked.
		boolean accountLocked = "TRUE".equals(LdapUtil.getValueFromAttrib(attribs, "lockedByIntruder"));
		pgl.setLockedByIntruder(accountLocked);
		return pgl;
	}
	
	private String[] lookupAttrib(String[] bankIds, String attrib) {
		SearchResult[] results = ldapFetcher.getAttribForUsers(bankIds, attrib);
		String[] retAttribs = new String[bankIds.length];  // this will have the values in that bankIds order.
		Attributes attribs = null;
		String anAttrib = null;
		String uid = null;
		String nextBankId = null;
		if (retAttribs != null) {
			int idIndex = 0;
			for (int attribIndex= 0 ; attribIndex <= (results.length - 1); attribIndex++ ) {
				if( (results[attribIndex]) != null) {
					attribs = results[attribIndex].getAttributes();
					idIndex = 0;  // the directory returns entries in its own order

					uid = LdapUtil.getValueFromAttrib(attribs, "uid");
					anAttrib = LdapUtil.getValueFromAttrib(attribs, attrib);
					// Entries arrive in directory order, so each one is matched by scanning
					// bankIds from the start to the first position equal to its uid. For example,
					// with bankIds {"a","b","b","c"} and an entry with uid "b" and value "x", the
					// scan stops at 1, sets [1]="x", then the loop below copies "x" to [2] and
					// stops at "c". Ids with no entry stay null.
					while(! (uid.equals(bankIds[idIndex]))) {
						// make sure that the right bank id is picked up for the value ....
						idIndex ++;
					}
					retAttribs[idIndex] = anAttrib;
						// if the same uid appears repeatedly in the passed array,
						// give each of those entries the same value.
					if (bankIds.length > 1 & idIndex < bankIds.length - 1) {
						idIndex++;
						nextBankId = bankIds[idIndex];

						while(nextBankId.equals(uid) && idIndex < bankIds.length){
							retAttribs[idIndex++] = anAttrib;

							if( idIndex < bankIds.length )
								nextBankId = bankIds[idIndex];
						}
					}
				}
			}  // for attribIndex

		}
		int attribIndex = 0;
		// Logs each requested id next to its value, in the caller's order.
		while(attribIndex <= retAttribs.length - 1) {
			System.out.println(bankIds[attribIndex] + " " + retAttribs[attribIndex]);
			attribIndex ++;
		}
		return retAttribs;
	}

	/**
	 * Static, so it is shared by every instance and reassigned by each constructor call.
	 */
	private static LdapFetch ldapFetcher = null;
	
	

} /* end class LdapInfoProvider */
