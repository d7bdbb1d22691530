package com.welnozo.ldap;

import javax.naming.directory.Attributes;

/** Utility to extract attribute values from an Attributes map.
 * - package-protected class
 */
class LdapUtil {
	
	public static String getValueFromAttrib(Attributes attribs, String whichAttrib) {
		String rhs = null;
		int i= 0;
		String value=null;
		try {
			rhs = attribs.get(whichAttrib).toString();
			i = attribs.get(whichAttrib).toString().indexOf(":");
			value = rhs.substring(i+1).trim();
		}catch (NullPointerException npe) {
			System.out.println("Attribute '" + whichAttrib + "' is not available on LDAP server.");
			// value remains null;
		}
		return value;
	}

} /* end com.welnozo.ldap.LdapUtil */
