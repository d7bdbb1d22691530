/*
 * Wraps one shared JNDI LDAP connection to authenticate users by binding with their credentials
 * and to read user entries under a fixed base DN. getInstance must run first: it loads the
 * properties file into the static property set and builds the single instance, whose constructor
 * opens the shared context. authenticate and every lookup call reconnect first, which rebuilds the
 * context only while it is null, then work on that shared context. Search filters come from
 * CriteriaBuilder or are assembled inline with CriteriaBuilder.escapeValue applied to caller
 * values. Failures are logged and turned into null, false or an LdapException depending on the
 * method.
 */
package com.welnozo.ldap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;

import javax.naming.AuthenticationException;
import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.directory.Attribute;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.Rdn;

/**
 * Covers the raw Hashtable and NamingEnumeration uses throughout the class.
 */
@SuppressWarnings("unchecked")

public class LdapFetch {

	private static final String SIMPLE = "simple";
	private static final String COM_SUN_JNDI_LDAP_LDAP_CTX_FACTORY = "com.sun.jndi.ldap.LdapCtxFactory";
	/**
	 * Both are property keys whose values wrap the escaped username into a bind DN; for example
	 * prefix "uid=" and suffix ",ou=users,o=examplebank" turn user "smith" into
	 * "uid=smith,ou=users,o=examplebank".
	 */
	private final String USER_DSN_PREFIX = "USER_DSN_PREFIX";
        private final String USER_DSN_SUFFIX = "USER_DSN_SUFFIX";  
	/**
	 * Every search starts here; the bind DN in authenticate is built from the configured prefix
	 * and suffix instead.
	 */
	private static final String USER_BASE_DN = "ou=users,o=examplebank";
	/**
	 * Static and shared by every caller; reconnect treats null as not connected, and each
	 * constructor run replaces it.
	 */
	private static LdapContext ctx = null;
	/**
	 * Kept so that authenticate can pass the same request controls to its own bind context.
	 */
	private static Control[] connCtls = null;	
	/**
	 * Created lazily by getInstance; reconnect also replaces it.
	 */
	private static LdapFetch ldapCon = null;
        /**
         * Filled by getInstance before any connection is made; it must hold LDAP_URL, and the
         * lookups also read RETURN_ATTRIBUTES and the DN prefix and suffix keys.
         */
        private static Properties ldapProperties;
        static{
    	ldapProperties = new Properties();
        }	
	private static int NUM_RETRIES = 5;

	/**
	 * Opens the shared context from LDAP_URL alone, with no credentials in the environment. A
	 * CommunicationException means the server could not be reached, while any other
	 * NamingException is reported as an identification failure; both are wrapped in LdapException.
	 */
	private LdapFetch() throws Exception {
		try {

			Hashtable env = new Hashtable();
			env.put(Context.INITIAL_CONTEXT_FACTORY,COM_SUN_JNDI_LDAP_LDAP_CTX_FACTORY);
			env.put(Context.PROVIDER_URL, ldapProperties.getProperty("LDAP_URL"));

			// The request control is attached to the shared context and reused by every bind in
			// authenticate.
			connCtls = new Control[] { new LdapRequestControl() };

			ctx = new InitialLdapContext(env, connCtls);

		} catch (CommunicationException ce) {
			System.out.println("Could not connect to LDAP. " + ce);
			ce.printStackTrace();
			throw new LdapException("Could not connect to LDAP.", ce);
		} catch (NamingException ne) {
			System.out.println("LDAP Server Identification Exception "+ ne);
			ne.printStackTrace();
			throw new LdapException("LDAP Server Identification Exception .",ne);
		}

	}

	/**
	 * The config file is chosen in this order: the argument, then the ldap.config.file system
	 * property, then ldap.config in the working directory. A missing or unreadable file is only
	 * logged, so construction still goes ahead with whatever properties are loaded.
	 * Properties.load adds to the existing set, so a later call merges its keys over earlier ones
	 * but reuses the connection made by the first successful call.
	 */
	public static LdapFetch getInstance(String configFile) {

		File propsFile = new File("ldap.config");

		// user has passed the configuration file?
		try {
			if(configFile !=null) {
				propsFile = new File(configFile);
			}else if(System.getProperty("ldap.config.file") !=null) {
				propsFile = new File(System.getProperty("ldap.config.file"));
			}

			ldapProperties.load(new FileInputStream(propsFile));

		} catch (FileNotFoundException fnfe) {
			fnfe.printStackTrace();
			System.out.println("ldap.config file not found");
		} catch (IOException ioe) {
			System.out.println("IOException encountered while loading ldap.config file");
			ioe.printStackTrace();
		}
		System.out.println("Initialising LDAP  with the file @ "+ propsFile.getAbsolutePath());

		try {

			if (ldapCon == null) ldapCon = new LdapFetch();

		}catch (Exception e) {
			System.out.println("Error connecting to LDAP : " + e);
			e.printStackTrace();
			throw new LdapException("Error connecting to LDAP", e);
		}

		System.out.println("Ldap Interface Initialized with the file @ "+ configFile);
		return ldapCon;

	}

	/**
	 * Returns at once while the shared context is set, without contacting the server; only a null
	 * context starts new connection attempts. Each failed attempt is logged and counts one retry,
	 * and once the limit passes the method returns without throwing and ctx stays null.
	 */
	public static void reconnect() {

		int retries = 0;
		// With NUM_RETRIES = 5, failures raise retries from 0 to 6, and 6 <= 5 ends the loop after
		// six attempts.
		while (ctx == null && retries <= NUM_RETRIES) {
			try {
				if (ctx != null) {
					ctx.close();
				}
				// A successful construction sets ctx, which ends the loop at the next check.
				ldapCon = new LdapFetch();
			} catch (NamingException ne) {
				System.out.println("Connection to LDAP lost, trying to establish connection again");
				ne.printStackTrace();
				try {
					retries++;
				} catch (Exception e) {
					System.out.println("Exception again while Reconnecting...");
					e.printStackTrace();
					throw new LdapException("Ldap Connection exception", e);
				}
			} catch (Exception anyOther) {
				System.out.println("Connection to LDAP lost, trying to establish connection again");
				anyOther.printStackTrace();
				try {
					retries++;
				} catch (Exception e) {
					System.out.println("Exception again while Reconnecting...");
					e.printStackTrace();
					throw new LdapException("Ldap Connection exception", e);
				}
			}
		}

	}

	/**
	 * Returns true only when a simple bind with the given credentials succeeds. Wrong credentials
	 * and locked accounts raise LdapException with a user-facing message instead of returning
	 * false. False comes from an empty password or a non-naming failure, such as the
	 * NullPointerException at getEnvironment when reconnect has given up and ctx is null.
	 */
	public boolean authenticate(String username, String password) {

		reconnect();
		try {
			// an empty password would make a simple bind anonymous and succeed
			if (password == null || password.length() == 0) {
				return false;
			}

			// bind on a context of its own, so the shared one keeps its identity and concurrent calls keep their own pair
			Hashtable env = ctx.getEnvironment();
			env.put(Context.SECURITY_AUTHENTICATION, SIMPLE);
			// Rdn.escapeValue escapes DN special characters so the username stays one value; "a,b"
			// becomes "a\,b". A null username is appended as the text "null".
			StringBuffer securityPrincipal = new StringBuffer(ldapProperties.getProperty(USER_DSN_PREFIX));
			securityPrincipal.append(username == null ? username : Rdn.escapeValue(username));
            securityPrincipal.append(ldapProperties.getProperty(USER_DSN_SUFFIX));
			env.put(Context.SECURITY_PRINCIPAL,securityPrincipal.toString());
			env.put(Context.SECURITY_CREDENTIALS, password);
			// Building the context performs the bind, so reaching the next line means the server
			// accepted the credentials; the context is closed at once because it serves only that
			// check.
			new InitialLdapContext(env, connCtls).close();

			return true;

    		} catch (AuthenticationException authex) {
			System.out.println(username + " is not authenticated - incorrect id / password");
			throw new LdapException("Invalid Bank Id / Password");

		} catch (OperationNotSupportedException ope) {
			throw new LdapException("Your Account is Locked, visit RPT to unlock.");
		} catch (NamingException namex) {
			// AuthenticationException and OperationNotSupportedException both extend
			// NamingException, so their clauses must stay ahead of this one to be reached.
			System.out.println(username+ " is not authenticated "+ namex);
			throw new LdapException("Ldap Connection exception", namex);
		} catch (Exception anyOther) {
			System.out.println("Exception while communicating with LDAP Server "+ anyOther.getMessage());
			anyOther.printStackTrace();
			// Unlike the naming failures above, unexpected errors here yield false rather than an
			// exception.
			return false;
		}
	}

    /**
     * Returns the entry whose cn equals the escaped id, or null when nothing matches or the search
     * fails.
     */
    public SearchResult getAttribsOfUser(String bankId) {
		reconnect();

		NamingEnumeration results = null;
		SearchResult oneResult = null;

		try {

			SearchControls searchControls = new SearchControls();
			// The value is split on commas without trimming, so "cn,mail" requests cn and mail;
			// when unset, SearchControls returns all attributes.
			String fetchAttribs = ldapProperties.getProperty("RETURN_ATTRIBUTES");
			if (fetchAttribs != null){
                                String[] attribsSplit = fetchAttribs.split(",");
                                searchControls.setReturningAttributes(attribsSplit);
                        }

                        // Escaping makes "a*" search for the literal text "cn=a\2a" instead of a
                        // wildcard. The default SearchControls scope is one level, so only entries
                        // directly below the base DN match.
                        results = ctx.search(USER_BASE_DN, "cn=" + CriteriaBuilder.escapeValue(bankId),
					searchControls);
                        
			// Each entry overwrites the previous one, so with several matches only the last
			// returned is kept.
			while (results.hasMore()) {
                                oneResult = (SearchResult) results.next();

                        }

			return oneResult;
		} catch (NamingException e) {
			System.out.println("Exception while getAttribsOfUser...returning null");
			e.printStackTrace();
			return null;
		} catch (Exception anyOther) {
			System.out.println("Exception while getAttribsForUsers...returning null");
			anyOther.printStackTrace();
			return null;
		}

	}

	/**
	 * All ids go into one OR filter; {"1","2"} gives "(|(cn=1)(cn=2))". The array has one slot per
	 * id, filled in the server's return order, so slot i need not match bankId[i] and slots
	 * without a match stay null.
	 */
	public SearchResult[] getAttribsForUsers(String[] bankId) {
		reconnect();

		NamingEnumeration results = null;
		SearchResult[] retResults = new SearchResult[bankId.length];
		SearchResult oneResult = null;

		SearchControls searchControls = new SearchControls();
		String fetchAttribs = ldapProperties.getProperty("RETURN_ATTRIBUTES");
	        if (fetchAttribs != null){
                        String[] attribsSplit = fetchAttribs.split(",");
                        searchControls.setReturningAttributes(attribsSplit);
                }
		
		try {
			 String filterOr = CriteriaBuilder.criteriaOr(bankId);

			results = ctx.search(USER_BASE_DN, filterOr, searchControls);
			int index = 0;
			while (results.hasMore()) {

				oneResult = (SearchResult) results.next();
				retResults[index] = oneResult;
				index++;

			}

			return retResults;
		} catch (NamingException e) {
			System.out.println("Exception while getAttribsForUsers...returning null");
			e.printStackTrace();
			return null;
		} catch (Exception anyOther) {
			System.out.println("Exception while getAttribsForUsers...returning null");
			anyOther.printStackTrace();
			return null;
		}
	}

        /**
         * Returns the first value of attrib from a matching entry whose employeeType holds the
         * value "Employee", or null; if several entries qualify, the last one wins.
         */
        public String getAttribForEmployee(String bankId, String attrib) {
		reconnect();

		NamingEnumeration results = null;
		String returnAttribs = null;

		SearchControls searchControls = new SearchControls();
		String[] fetchAttribs = new String[] { attrib, "employeeType" };
		if (fetchAttribs != null)
			searchControls.setReturningAttributes(fetchAttribs);

		String filter = new StringBuilder("(cn=").append(CriteriaBuilder.escapeValue(bankId)).append(")").toString();
				
		try {
			results = ctx.search(USER_BASE_DN, filter, null);

			Attribute att = null;
			while (results.hasMore()) {
				SearchResult entry = (SearchResult)results.next();
				System.out.println(entry.toString());
				att = entry.getAttributes().get("employeeType");
				// Attribute.contains compares whole values, so an entry without employeeType or
				// with another type is skipped.
				if (att !=null && att.contains("Employee")) {					
					att = entry.getAttributes().get(attrib);
					// If a qualifying entry lacks attrib, att is null and the NullPointerException
					// ends in the generic catch, returning null.
					returnAttribs = (String) att.get();
				}
			}

			return returnAttribs;
		} catch (NamingException e) {
			System.out.println("Exception while getAttribForEmployee...returning null");
			e.printStackTrace();
			return null;
		} catch (Exception anyOther) {
			System.out.println("Exception while getAttribForEmployee...returning null");
			anyOther.printStackTrace();
			return null;
		}
	}

    /**
     * Like getAttribForEmployee without the employeeType check: the value comes from the last
     * matching entry.
     */
    public String getAttribForAny(String bankId, String attrib) {
		reconnect();

		NamingEnumeration results = null;
		String returnAttribs = null;

		SearchControls searchControls = new SearchControls();
		String[] fetchAttribs = new String[] { attrib };
		if (fetchAttribs != null)
			searchControls.setReturningAttributes(fetchAttribs);

		String filter = new StringBuilder("(cn=").append(CriteriaBuilder.escapeValue(bankId)).append(")").toString();

		try {
			results = ctx.search(USER_BASE_DN, filter, null);
			System.out.println("getAttribForUser ressults cn= = :::::\n"+results);
			Attribute att = null;
			while (results.hasMore()) {
				SearchResult entry = (SearchResult)results.next();
				System.out.println(entry.toString());
				att = entry.getAttributes().get(attrib);
				returnAttribs = (String) att.get();
			}

			return returnAttribs;
		} catch (NamingException e) {
			e.printStackTrace();
			System.out.println(e.getExplanation() + "::" + e.getExplanation());
			return null;
		} catch (Exception anyOther) {
			System.out.println("Exception while getAttribForAny...returning null");
			anyOther.printStackTrace();
			return null;
		}
	}

	/**
	 * Works like getAttribsForUsers, but the controls request only uid and the given attribute.
	 */
	public SearchResult[] getAttribForUsers(String[] bankId, String attrib) {
		reconnect();

		NamingEnumeration results = null;
		SearchResult[] retResults = new SearchResult[bankId.length];
		SearchResult oneResult = null;

		SearchControls searchControls = new SearchControls();
		String[] fetchAttribs = new String[] { "uid", attrib };
		if (fetchAttribs != null)
			searchControls.setReturningAttributes(fetchAttribs);

		try {
			String filterOr = CriteriaBuilder.criteriaOr(bankId);

			results = ctx.search(USER_BASE_DN, filterOr, searchControls);
			int index = 0;
			while (results.hasMore()) {
				oneResult = (SearchResult)results.next();
				retResults[index] = oneResult;
				index++;
			}

			return retResults;
		} catch (NamingException e) {
			System.out.println("Exception while fetching attributes from LDAP...returning null");
			e.printStackTrace();
			return null;
		} catch (Exception anyOther) {
			System.out.println("Exception while fetching attributes from LDAP...returning null");
			anyOther.printStackTrace();
			return null;
		}
	}

	/**
	 * Matches the value anywhere inside the attribute; the Employees variants below also require
	 * employeeType=Employee.
	 */
	public ArrayList<SearchResult> searchByName(String partName) {
		return search("fullname", partName, false);
	}

	public ArrayList<SearchResult> searchByFirstName(String firstName) {
		return search("givenname", firstName, false);
	}

	public ArrayList<SearchResult> searchByLastName(String lastName) {
		return search("sn", lastName, false);
	}

	public ArrayList<SearchResult> searchEmployeesByFirstName(String firstName) {
		return search("givenname", firstName, true);
	}

	public ArrayList<SearchResult> searchEmployeesByLastName(String lastName) {
		return search("sn", lastName, true);
	}

	@SuppressWarnings("rawtypes")
	private ArrayList<SearchResult> search(String attrib, String value, boolean employeesOnly) {
		reconnect();

		NamingEnumeration results = null;
		SearchResult oneResult = null;
		ArrayList<SearchResult> resultsList = new ArrayList<SearchResult>();

		String filter = null;

		if (employeesOnly) {
			// For attrib "sn" and value "Lee", this gives "(&(sn=*Lee*)(employeeType=Employee))",
			// and the branch below gives "sn=*Lee*". Escaping keeps any * or ( in the value
			// literal, so only the surrounding wildcards do substring matching.
			filter = new StringBuilder("(&(").append(attrib).append("=*").append(CriteriaBuilder.escapeValue(value)).append("*)").append("(employeeType=Employee))").toString();
		} else {
			filter = new StringBuilder(attrib).append("=*").append(CriteriaBuilder.escapeValue(value)).append("*").toString();
		}

		System.out.println("filter =" + filter);

		// The timing covers only the search call, not the enumeration after it.
		long start = System.currentTimeMillis();
		long elapsedTimeMillis = 0;
		float elapsedTimeSec = 0F;

		try {
			results = ctx.search(USER_BASE_DN, filter, null);

			elapsedTimeMillis = System.currentTimeMillis() - start;
			// For example 1250 ms becomes 1.25 seconds.
			elapsedTimeSec = elapsedTimeMillis / 1000F;
			System.out.println("time taken 1 :: " + elapsedTimeSec);

			// A NamingException while enumerating discards the partial list and returns null, so
			// callers must tell null (failure) from an empty list (no match).
			while (results.hasMore()) {
				oneResult = (SearchResult)results.next();
				resultsList.add(oneResult);
			}

		} catch (NamingException e) {
			System.out.println("Naming Exception while searching...returning null");
			e.printStackTrace();
			return null;
		} catch (Exception e) {
			System.out.println("LDAP Exception while searching...returning null");
			e.printStackTrace();
			return null;
		}

		System.out.println("Matching entries found :: " + resultsList.size());

		return resultsList;

	}

	/**
	 * Sent on the shared context and on each authenticate bind; isCritical false lets a server
	 * ignore it when unsupported, and the null encoded value means the control carries no value.
	 */
	static class LdapRequestControl implements Control {
		public byte[] getEncodedValue() {
			return null;
		}

		public String getID() {
			return "1.3.6.1.4.1.42.2.27.4.2.3.1.1.99";
		}

		public boolean isCritical() {
			return false;
		}
	}

}
