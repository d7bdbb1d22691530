/*
 * Runs a fixed set of lookups against an LdapInfoProvider and prints each result, as a manual
 * check of the provider. main builds the provider with a null argument and times several single
 * lookups in milliseconds, printing them as seconds. It then hands the same provider to all for
 * the untimed calls. The ID arrays hold repeats and are sorted before use.
 */
package test.ldap;

import com.welnozo.ldap.LdapInfoProvider;

import java.util.Arrays;
import java.util.HashMap;

import javax.naming.CommunicationException;

public class LdapInfo {


	
	/**
	 * Calls the lookup, batch and authentication methods in a fixed order, and any
	 * CommunicationException propagates to the caller.
	 */
	public static void all(LdapInfoProvider reader) throws CommunicationException {
		
		System.out.println("getPostLoginDetails :: "+ reader.getPostLoginDetails("7000001", "10.10.10.10"));
		
		System.out.println("lookupUserByNameMap :: "+ reader.lookupUsersByName("alice"));

		System.out.println("lookupUser :: "+ reader.lookupByFirstName("Marigold"));

		System.out.println("lookupUser :: "+ reader.lookupByLastName("marigold"));

		System.out.println("lookupUser :: "+ reader.lookupUser("7000007"));
	
		// Passes null and then a short ID to show how lookupUser handles input that may have no
		// match.
		System.out.println("lookupUser :: "+ reader.lookupUser(null));
		System.out.println("lookupUser :: "+ reader.lookupUser("111"));
		String sIds [] = {"7000002","7000001","7000003","7000004","7000001","7000005","7000006","7000001"};
		// Sorts as strings and keeps repeats, so the three "7000001" entries come first, followed
		// by "7000002" onward.
		Arrays.sort(sIds);
		System.out.println(reader.lookupEmailIds(sIds));
		
		System.out.println(reader.lookupUserNames(sIds));
		System.out.println(" athenticating ..");
		reader.authenticate("7000001", "PASSWORD_PLACEHOLDER");
		// This line is printed only if authenticate returned without throwing.
		System.out.println(" athenticating ..done");

		String sIds2 [] = {"123","1000000","7000002","7000003","7000004","7000001","7000005","7000008"};
		// String order puts "1000000" before "123", because '0' sorts before '2' at the second
		// character.
		Arrays.sort(sIds2);
		System.out.println(reader.lookupUserNames(sIds2));
		// The map is a raw HashMap, so the types of its keys and values are not checked.
		HashMap credMap = reader.lookupUsersCredentials(sIds2);
		System.out.println("lookupUsersCredentials::"+credMap);
	}
	
	


	public static void main(String[] args) throws Exception{
		
		// The constructor gets null, and every later call, including those in all, goes through
		// this one instance.
		LdapInfoProvider reader = new LdapInfoProvider(null);
		long starttimeIndvCall = System.currentTimeMillis();
		long estimatedTime1  = 0, estimatedTime2 = 0, estimatedTime3 = 0, estimatedTime5 = 0, estimatedTime6 = 0;
		float time1 = 0, time2 = 0, time3= 0, time4 = 0, time5 = 0, time6 = 0;
		String sIds [] = {"7000009","7000001","7000003","7000004","7000001","7000005","7000006","7000001"};
		Arrays.sort(sIds);
		
		System.out.println(reader.lookupUserNamesMap(sIds));
		estimatedTime1 = System.currentTimeMillis() - starttimeIndvCall;
	    // Divides by a float to keep fractions, so 1500 ms prints as 1.5.
	    time1 = estimatedTime1/1000.0f;
	    System.out.println("time taken to lookup email ids::"+ time1);
		
		System.out.println(reader.lookupUserNames(sIds));
		starttimeIndvCall = System.currentTimeMillis();
        estimatedTime2  = System.currentTimeMillis() - starttimeIndvCall;
	    time2 = estimatedTime2/1000.0f;
	    System.out.println("time taken to lookup names::"+ time2);
		
		starttimeIndvCall = System.currentTimeMillis();
		System.out.println("lookupUserByNameMap :: "+ reader.lookupByLastName("doe"));
		estimatedTime3 = System.currentTimeMillis() - starttimeIndvCall;
	    time3 = estimatedTime3/1000.0f;
	    System.out.println("time taken to lookupByLastName::"+time3);
	    
	    starttimeIndvCall = System.currentTimeMillis();
		System.out.println("lookupUserByNameMap :: "+ reader.lookupEmployeesByLastName("doe"));
		estimatedTime3 = System.currentTimeMillis() - starttimeIndvCall;
	    time4 = estimatedTime3/1000.0f;
	    System.out.println("time taken to lookupEmployeesByLastName::"+time4);

		
		starttimeIndvCall = System.currentTimeMillis();
		System.out.println("lookupUser :: "+ reader.lookupEmployeesByFirstName("alice"));
		estimatedTime5  = System.currentTimeMillis() - starttimeIndvCall;
	    time5 = estimatedTime5/1000.0f;
	    System.out.println("time taken to lookup names::"+ time5);
	    
	    starttimeIndvCall = System.currentTimeMillis();
		System.out.println("lookupUser :: "+ reader.lookupByFirstName("Marigold"));
		estimatedTime6  = System.currentTimeMillis() - starttimeIndvCall;
	    time6 = estimatedTime6/1000.0f;
	    System.out.println("time taken to lookupByFirstName::"+ time6);
	
		all(reader);
	}

}
