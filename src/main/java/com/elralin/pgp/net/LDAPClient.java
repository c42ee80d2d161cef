package com.elralin.pgp.net;

import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPConnectionOptions;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.RootDSE;
import com.unboundid.ldap.sdk.SearchResult;
import com.unboundid.ldap.sdk.SearchScope;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * This class is used to extract keys from LDAP server. 
 *
 */

@SuppressWarnings("deprecation")
public class LDAPClient {
	
	private static final int MAX_MSG_SIZE = 1000000;
	private String host = "";
	private String username = null;
	private String password = null;
	private int port = 389;
	private boolean partialMatch = true;
	
	/**
	 * Instantiates a new LDAPClient with default port (389) and no authentication
	 * @param host host
	 */
	public LDAPClient(String host) {
		this.host = host;
	}
	
	/**
	 * Instantiates a new LDAPClient with the given port and no authentication
	 * @param host host
	 * @param port port
	 */
	public LDAPClient(String host, int port) {
		this.host = host;
		this.port = port;
	}
	
	/**
	 * Instantiates a new LDAPClient with the given port and authentication
	 * @param host host
	 * @param port port
	 * @param username user name
	 * @param password password
	 */
	public LDAPClient(String host, int port, String username, String password) {
		this.host = host;
		this.port = port;
		this.username = username;
		this.password = password;
	}
	
	/**
	 * Gets the connection
	 * @return connection
	 * @throws LDAPException
	 */
	private LDAPConnection getConnection() throws LDAPException {
		LDAPConnectionOptions opts = new LDAPConnectionOptions();
		opts.setMaxMessageSize(MAX_MSG_SIZE);
		LDAPConnection ldc = null;
		if (this.username == null) {
		     ldc = new LDAPConnection(opts, this.host, this.port);
		} else {
		     ldc = new LDAPConnection(opts, this.host, this.port, this
		             .username, this.password);
		}
		return ldc;

	}
	
	/**
	 * Gets a key from the LDAP server by its hexadecimal key id
	 * @param keyIdHex hexadecimal key id
	 * @return array of bytes containing the key, empty if not found
	 * @throws IOException
	 */
	public byte[] getKeyByKeyIdHex(String keyIdHex) throws IOException {
		SearchResult result;

		try (LDAPConnection ldc = getConnection()) {
			RootDSE rds = ldc.getRootDSE();
			StringBuffer buff = new StringBuffer("cn=pgpServerInfo,");
			Attribute attr = rds.getAttribute("namingContexts");
			buff.append(attr.getValue());

			result = ldc.search(buff.toString(), SearchScope.BASE,
			        "(objectClass=*)", new String[] { "pgpBaseKeySpaceDN" });
			String baseKeySpaceDN = null;
			if (result.getEntryCount() > 0) {
				baseKeySpaceDN = result.getSearchEntries().get(0).getAttributeValue("pgpBaseKeySpaceDN");
			}
			result = ldc.search(baseKeySpaceDN, SearchScope.SUB, "(pgpKeyID=" + Filter.encodeValue(keyIdHex)
			        + ")", new String[] { "pgpKey" });
			if (result.getEntryCount() > 0) {
				
				String keyEncoded = result.getSearchEntries().get(0).getAttributeValue("pgpKey");
				try
				{
					return keyEncoded.getBytes("ASCII");
				}
				catch(UnsupportedEncodingException e)
				{
					return new byte[0];
				}
			}
		} catch (LDAPException e) {
			throw new IOException(e.getMessage());
		}

		return new byte[0];
	}
	
	/**
	 * Gets a key from the LDAP server by user id, matching partially if enabled
	 * @param userId user id
	 * @return array of bytes containing the key, empty if not found
	 * @throws IOException
	 */
	public byte[] getKeyByUserId(String userId) throws IOException {
		
		SearchResult result;

		try (LDAPConnection ldc = getConnection()) {
			
			RootDSE rds = ldc.getRootDSE();
			StringBuffer buff = new StringBuffer("cn=pgpServerInfo,");
			Attribute attr = rds.getAttribute("namingContexts");
			buff.append(attr.getValue());
			
			System.out.println(attr.getValue());

			result = ldc.search(buff.toString(), SearchScope.BASE,
			        "(objectClass=*)", new String[] { "pgpBaseKeySpaceDN" });
			String baseKeySpaceDN = null;
			if (result.getEntryCount() > 0) {
				baseKeySpaceDN = result.getSearchEntries().get(0).getAttributeValue("pgpBaseKeySpaceDN");
				System.out.println(baseKeySpaceDN);
			}
			
			if (partialMatch) {
				result = ldc.search(baseKeySpaceDN, SearchScope.SUB, "(pgpUserID=*" + Filter.encodeValue(userId)
				        + "*)", new String[] { "pgpKey" });
			} else {
				result = ldc.search(baseKeySpaceDN, SearchScope.SUB, "(pgpUserID=" + Filter.encodeValue(userId)
				        + ")", new String[] { "pgpKey" });
			}
			
			if (result.getEntryCount() > 0) {
				String keyEncoded = result.getSearchEntries().get(0).getAttributeValue("pgpKey");
				try
				{
					return keyEncoded.getBytes("ASCII");
				}
				catch(UnsupportedEncodingException e)
				{
					return new byte[0];
				}
			}
		} catch (LDAPException e) {
			throw new IOException(e.getMessage());
		}

		return new byte[0];
	}

	/**
	 * Gets user's key from public LDAP server
	 * @param keyId - key id, of which the 8 least significant hex digits are used
	 * @return array of bytes containing the key 
	 * @throws IOException
	 */
	public byte[] getKeyByKeyId(long keyId) throws IOException {
		String hexKeyId = Long.toHexString(keyId).toUpperCase();
		while (hexKeyId.length() < 8) {
			hexKeyId = "0" + hexKeyId;
		}
		return getKeyByKeyIdHex(hexKeyId.substring(hexKeyId.length() - 8));
	}

	public boolean isPartialMatchUserIds() {
		return partialMatch;
	}

	public void setPartialMatchUserIds(boolean partialMatchUserIds) {
		this.partialMatch = partialMatchUserIds;
	}	
}
