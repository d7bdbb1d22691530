package com.welnozo.ldap;

import javax.naming.directory.Attributes;

/** Utility to extract attribute values from an Attributes map.
 * - package-protected class
 */
class LdapUtil {
	
	/**
	 * The attribute prints as "name: value". The text after the first colon is returned trimmed,
	 * so colons inside the value survive. A missing attribute gives null.
	 */
	public static String getValueFromAttrib(Attributes attribs, String whichAttrib) {
		String attribText = null;
		int colonIndex= 0;
		String value=null;
		try {
			attribText = attribs.get(whichAttrib).toString();
			colonIndex = attribText.indexOf(":");
			value = attribText.substring(colonIndex+1).trim();
		}catch (NullPointerException npe) {
			System.out.println("Attribute '" + whichAttrib + "' is not available on LDAP server.");
			// value remains null;
		}
		return value;
	}

} /* end com.welnozo.ldap.LdapUtil */
