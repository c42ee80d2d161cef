package com.elralin.pgp;

import com.elralin.pgp.exceptions.NoPublicKeyFoundException;

import org.spongycastle.openpgp.PGPPublicKey;
import org.spongycastle.openpgp.PGPSecretKey;
import org.spongycastle.openpgp.PGPSecretKeyRing;
import org.spongycastle.openpgp.PGPUtil;
import org.spongycastle.openpgp.bc.BcPGPSecretKeyRingCollection;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * In-memory store of private key rings (and so of their public keys).
 */
public class KeyStore {

	final List<PGPSecretKeyRing> rings = new ArrayList<>();

	/**
	 * Adds the private key rings of an armored or binary key file. The password is checked when a key is used.
	 * @throws IOException if the file cannot be read or holds no private key
	 */
	public void importPrivateKey(String keyFile, String password) throws IOException {
		int found = 0;
		try (InputStream in = PGPLib.open(keyFile)) {
			for (PGPSecretKeyRing ring : new BcPGPSecretKeyRingCollection(PGPUtil.getDecoderStream(in))) {
				rings.add(ring);
				found++;
			}
		} catch (org.spongycastle.openpgp.PGPException e) {
			throw new IOException("not a private key file: " + PGPLib.message(e), e);
		}
		if (found == 0) {
			throw new IOException("no private key in " + keyFile);
		}
	}

	/** All user ids of the master keys, without duplicates, in import order. */
	public String[] getUserIds() {
		Set<String> ids = new LinkedHashSet<>();
		for (PGPSecretKeyRing ring : rings) {
			for (Iterator<?> it = ring.getPublicKey().getUserIDs(); it.hasNext();) {
				ids.add((String) it.next());
			}
		}
		return ids.toArray(new String[0]);
	}

	/** The secret keys with the given key id; for id 0 (hidden recipient) all encryption keys. */
	List<PGPSecretKey> secretKeys(long keyId) {
		List<PGPSecretKey> keys = new ArrayList<>();
		for (PGPSecretKeyRing ring : rings) {
			for (PGPSecretKey key : ring) {
				if (keyId == 0 ? key.getPublicKey().isEncryptionKey() : key.getKeyID() == keyId) {
					keys.add(key);
				}
			}
		}
		return keys;
	}

	/** The public keys of the ring whose user id equals userId, else contains it ignoring case. */
	List<PGPPublicKey> publicKeys(String userId) throws NoPublicKeyFoundException {
		for (int exact = 1; exact >= 0; exact--) {
			for (PGPSecretKeyRing ring : rings) {
				for (Iterator<?> it = ring.getPublicKey().getUserIDs(); it.hasNext();) {
					String id = (String) it.next();
					if (exact == 1 ? id.equals(userId) : id.toLowerCase().contains(userId.toLowerCase())) {
						return PGPLib.list(ring.getPublicKeys());
					}
				}
			}
		}
		throw new NoPublicKeyFoundException("no public key for " + userId);
	}
}
