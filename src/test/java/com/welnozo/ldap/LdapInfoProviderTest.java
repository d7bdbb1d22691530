/*
 * Runs LdapInfoProvider end to end against an in-memory UnboundID directory that is started once
 * for the class from an LDIF file plus two added users. Setup first checks that an unreachable
 * directory surfaces as LdapException, then resets the shared LdapFetch connection and builds the
 * single provider every test uses, so all tests depend on that order and share one directory. The
 * tests cover authentication outcomes, single and batch lookups, name searches, filter escaping
 * and a full program run.
 */
package com.welnozo.ldap;

import static org.junit.jupiter.api.Assertions.*;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.welnozo.user.PostLoginDetails;
import com.welnozo.user.UserCredentials;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import test.ldap.LdapInfo;

/** Runs the provider against UnboundID's in-memory directory loaded with stubs/examplebank.ldif.
 * LdapFetch is a singleton, so one server and one provider serve the whole run. */
class LdapInfoProviderTest {

	private static InMemoryDirectoryServer server;
	private static LdapInfoProvider provider;
	private static File configFile;

	@BeforeAll
	static void startDirectory() throws Exception {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("o=examplebank");
		// A null schema turns off schema checking, so entries with attributes such as fullName and
		// employeeStatus are accepted.
		config.setSchema(null);
		// Port 0 lets the system pick a free port, which is read back later through getListenPort.
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", 0));
		server = new InMemoryDirectoryServer(config);
		// The true argument clears any existing entries before the LDIF is loaded.
		server.importFromLDIF(true, "stubs/examplebank.ldif");
		// active users without lockedByIntruder: one whose fullName has no comma, one with no fullName
		server.add("dn: cn=7000008,ou=users,o=examplebank", "objectClass: inetOrgPerson", "cn: 7000008", "uid: 7000008",
				"sn: Green", "fullName: Green", "employeeStatus: A", "userPassword: green-secret");
		server.add("dn: cn=7000009,ou=users,o=examplebank", "objectClass: inetOrgPerson", "cn: 7000009", "uid: 7000009",
				"sn: Grey", "employeeStatus: A");
		server.startListening();

		// Only the text "localhost:10389" is rewritten, so the shipped config must contain it for
		// either rewrite to take effect.
		String shipped = Files.readString(Path.of("ldap.config"));
		configFile = File.createTempFile("ldap", ".config");
		// LdapFetch connects once, so an unreachable directory is tried first
		int closedPort;
		// Binding to port 0 and closing at once yields a port that nothing listens on, so the
		// first connection attempt is refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		Files.writeString(configFile.toPath(), shipped.replace("localhost:10389", "localhost:" + closedPort));
		assertThrows(LdapException.class, () -> new LdapInfoProvider(configFile.getPath()));
		// Resets the singleton's connection so that the next provider connects again, this time to
		// the live listener.
		LdapFetch.reconnect();
		Files.writeString(configFile.toPath(), shipped.replace("localhost:10389", "localhost:" + server.getListenPort()));
		provider = new LdapInfoProvider(configFile.getPath());
	}

	@AfterAll
	static void stopDirectory() {
		// The true argument also closes client connections that are still open.
		server.shutDown(true);
		configFile.delete();
	}

	@Test
	void authenticate() {
		assertTrue(provider.authenticate("7000001", "PASSWORD_PLACEHOLDER"));
		LdapException wrong = assertThrows(LdapException.class, () -> provider.authenticate("7000001", "wrong"));
		assertEquals("Invalid Bank Id / Password", wrong.getMessage());
		// An empty password returns false instead of throwing, unlike a wrong password.
		assertFalse(provider.authenticate("7000001", ""));
		LdapException locked = assertThrows(LdapException.class, () -> provider.authenticate("7000005", "locked-secret"));
		assertEquals("Your Account is Locked, visit RPT to unlock.", locked.getMessage());
		// A user with no lockedByIntruder attribute and a fullName without a comma can still log
		// in.
		assertTrue(provider.authenticate("7000008", "green-secret"));
	}

	@Test
	void lookupUserOnlyFindsActiveUsers() throws Exception {
		UserCredentials john = provider.lookupUser("7000001");
		assertEquals("7000001", john.getBankId());
		assertEquals("John", john.getFirstName());
		assertEquals("Doe", john.getLastName());
		assertEquals("Relationship Manager", john.getTitle());
		assertEquals("john.doe@examplebank.com", john.getEmailId());
		assertTrue(john.isEmployee());
		assertEquals("Green", provider.lookupUser("7000008").getLastName());
		// 7000009 has sn Grey but no fullName, and its last name comes back null, so the last name
		// is taken from fullName rather than sn.
		assertNull(provider.lookupUser("7000009").getLastName());
		assertNull(provider.getUserCredentials("1000000"));
		// 7000007 comes from the LDIF and yields null, as does a null id.
		assertNull(provider.lookupUser("7000007"));
		assertNull(provider.lookupUser(null));
	}

	@Test
	void lookupEmployeeLeavesVendorsOut() {
		assertNull(provider.lookupEmployee("7000004"));
		assertNotNull(provider.lookupEmployee("7000001"));
	}

	@Test
	void postLoginDetails() throws Exception {
		PostLoginDetails locked = provider.getPostLoginDetails("7000005", "192.0.2.7");
		assertTrue(locked.isLockedByIntruder());
		assertEquals("192.0.2.7", locked.getClientIpAddress());
		assertFalse(provider.getPostLoginDetails("7000001", null).isLockedByIntruder());
		assertNull(provider.getPostLoginDetails("7000007", null));
	}

	@Test
	void batchLookupsKeepTheIdsOrder() throws Exception {
		// The result array follows the input position by position: the duplicate id is repeated
		// and the unknown id gives null.
		String[] ids = {"7000003", "7000001", "7000001", "7000006"};
		assertArrayEquals(new String[] {"alice.marigold@examplebank.com", "john.doe@examplebank.com", "john.doe@examplebank.com", null},
				provider.lookupEmailIds(ids));
		// Names come back as "Last,First", and an unknown id stays in the map as a key with a null
		// value.
		HashMap<String, String> names = provider.lookupUserNamesMap(new String[] {"7000006", "7000003", "7000001"});
		assertEquals("Marigold,Alice", names.get("7000003"));
		assertEquals("Doe,John", names.get("7000001"));
		assertTrue(names.containsKey("7000006"));
		assertNull(names.get("7000006"));
	}

	@Test
	void lookupUsersCredentialsLeavesMissingIdsOut() throws Exception {
		HashMap<String, UserCredentials> creds = provider.lookupUsersCredentials(new String[] {"123", "1000000", "7000001"});
		// Ids with no entry are left out entirely rather than mapped to null.
		assertEquals(List.of("7000001"), new ArrayList<>(creds.keySet()));
	}

	@Test
	void singleLookupsByBankId() {
		assertEquals("john.doe@examplebank.com", provider.lookupEmailId("7000001"));
		assertEquals("Doe,John", provider.lookupUserName("7000001"));
		assertNull(provider.lookupEmailId("7000004"));
		assertNull(provider.lookupEmailId("7000007"));
		// getAttribForAny returns the mail of vendor 7000004, for which lookupEmailId gives null.
		assertEquals("alice.doe@examplebank.com", LdapFetch.getInstance(configFile.getPath()).getAttribForAny("7000004", "mail"));
	}

	@Test
	void nameSearches() throws Exception {
		assertEquals(List.of("7000003", "7000004"), bankIds(provider.lookupUsersByName("alice")));
		assertEquals(List.of("7000003", "7000004"), bankIds(provider.lookupByFirstName("alice")));
		// The employees-only searches drop vendor 7000004 from the results of the general
		// searches.
		assertEquals(List.of("7000003"), bankIds(provider.lookupEmployeesByFirstName("alice")));
		assertEquals(List.of("7000001", "7000004"), bankIds(provider.lookupByLastName("doe")));
		assertEquals(List.of("7000001"), bankIds(provider.lookupEmployeesByLastName("doe")));
	}

	@Test
	void criteriaEscapesFilterCharacters() {
		// Filter metacharacters become hex escapes: * to \2a, ( to \28, ) to \29 and a backslash
		// to \5c.
		assertEquals("(|(cn=1000001)(cn=a\\2ab\\28c\\29d\\5c))", CriteriaBuilder.criteriaOr(new String[] {"1000001", "a*b(c)d\\"}));
		assertEquals("(&(cn=1000001)(cn=\\2a))", CriteriaBuilder.criteriaAnd(new String[] {"1000001", "*"}));
	}

	@Test
	void programRunsAllLookups() throws Exception {
		// Passes when the whole program runs through without throwing.
		LdapInfo.all(provider);
	}

	private static List<String> bankIds(List<UserCredentials> users) {
		String[] ids = new String[users.size()];
		for (int index = 0; index < ids.length; index++) {
			ids[index] = users.get(index).getBankId();
		}
		// Sorting makes the assertions independent of the order in which search results arrive.
		Arrays.sort(ids);
		return Arrays.asList(ids);
	}
}
