/*
 * Starts an in-memory LDAP directory holding one PGP key entry. It checks that LDAPClient finds
 * that key by user id and by 64-bit key id, and returns an empty array for an unknown id. After
 * the look-ups it checks that no thread whose name ends with the server's host and port is still
 * alive, and it shuts the server down in every case.
 */
package com.elralin.pgp.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import org.junit.Test;

import java.nio.charset.StandardCharsets;

public class LDAPClientTest {
	/**
	 * Fixed key text stored in the entry; each look-up must return exactly its ASCII bytes.
	 */
	private static final String KEY = "-----BEGIN PGP PUBLIC KEY BLOCK-----\n\nmQENBFakeKey\n-----END PGP PUBLIC KEY BLOCK-----\n";

	@Test
	public void findsKeyByUserIdAndByKeyId() throws Exception {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
		// Schema checking is off, so the PGP object classes and attributes need no schema
		// definitions.
		config.setSchema(null);
		// Port 0 lets the listener take a free port, read back later with getListenPort.
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", 0));
		InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
		server.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
		// This entry names the base DN under which the key entries sit.
		server.add("dn: cn=pgpServerInfo,dc=example,dc=com", "objectClass: pgpServerInfo", "cn: pgpServerInfo",
				"pgpBaseKeySpaceDN: ou=PGP Keys,dc=example,dc=com");
		server.add("dn: ou=PGP Keys,dc=example,dc=com", "objectClass: organizationalUnit", "ou: PGP Keys");
		server.add("dn: pgpCertID=0123456789ABCDEF,ou=PGP Keys,dc=example,dc=com", "objectClass: pgpKeyInfo",
				"pgpCertID: 0123456789ABCDEF", "pgpKeyID: 89ABCDEF", "pgpUserID: Alice <alice@example.com>",
				"pgpKey: " + KEY);
		server.startListening();
		try {
			LDAPClient client = new LDAPClient("localhost", server.getListenPort());
			byte[] key = KEY.getBytes(StandardCharsets.US_ASCII);
			assertArrayEquals(key, client.getKeyByUserId("alice@example.com"));
			// The full 64-bit id matches the entry's pgpCertID.
			assertArrayEquals(key, client.getKeyByKeyId(0x0123456789ABCDEFL));
			// An unknown id yields an empty array rather than null or an exception.
			assertEquals(0, client.getKeyByKeyIdHex("00000000").length);
			for (Thread thread : Thread.getAllStackTraces().keySet()) {
				assertFalse("a look-up left its connection open", thread.getName().endsWith("localhost:" + server.getListenPort()));
			}
		} finally {
			// true also closes any client connections still open.
			server.shutDown(true);
		}
	}
}
