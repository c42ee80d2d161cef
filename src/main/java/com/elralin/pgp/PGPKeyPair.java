/*
 * Holds one OpenPGP key pair: a public key ring and, when one is present, the private key ring
 * that matches it. The pair is built either by loading two key files or by generateKeyPair. When
 * loading, the public constructor reads the first public ring, then imports the private file
 * through a KeyStore and keeps the ring whose master key id matches. changePrivateKeyPassword
 * replaces secretRing with a re-encrypted copy. Both export methods write through
 * PGPLib.writeFile, which goes via a temporary file.
 */
package com.elralin.pgp;

import com.elralin.pgp.exceptions.NoPrivateKeyFoundException;
import com.elralin.pgp.exceptions.NoPublicKeyFoundException;
import com.elralin.pgp.exceptions.WrongPrivateKeyException;

import org.spongycastle.bcpg.ArmoredOutputStream;
import org.spongycastle.bcpg.CompressionAlgorithmTags;
import org.spongycastle.bcpg.HashAlgorithmTags;
import org.spongycastle.bcpg.PublicKeyAlgorithmTags;
import org.spongycastle.bcpg.SymmetricKeyAlgorithmTags;
import org.spongycastle.bcpg.sig.Features;
import org.spongycastle.bcpg.sig.KeyFlags;
import org.spongycastle.crypto.AsymmetricCipherKeyPairGenerator;
import org.spongycastle.crypto.digests.SHA256Digest;
import org.spongycastle.crypto.generators.DSAKeyPairGenerator;
import org.spongycastle.crypto.generators.DSAParametersGenerator;
import org.spongycastle.crypto.generators.ElGamalKeyPairGenerator;
import org.spongycastle.crypto.generators.RSAKeyPairGenerator;
import org.spongycastle.crypto.params.DSAKeyGenerationParameters;
import org.spongycastle.crypto.params.DSAParameterGenerationParameters;
import org.spongycastle.crypto.params.ElGamalKeyGenerationParameters;
import org.spongycastle.crypto.params.ElGamalParameters;
import org.spongycastle.crypto.params.RSAKeyGenerationParameters;
import org.spongycastle.openpgp.PGPKeyRing;
import org.spongycastle.openpgp.PGPKeyRingGenerator;
import org.spongycastle.openpgp.PGPPublicKeyRing;
import org.spongycastle.openpgp.PGPSecretKey;
import org.spongycastle.openpgp.PGPSecretKeyRing;
import org.spongycastle.openpgp.PGPSignature;
import org.spongycastle.openpgp.PGPSignatureSubpacketGenerator;
import org.spongycastle.openpgp.PGPUtil;
import org.spongycastle.openpgp.bc.BcPGPPublicKeyRingCollection;
import org.spongycastle.openpgp.operator.PBESecretKeyDecryptor;
import org.spongycastle.openpgp.operator.PGPDigestCalculator;
import org.spongycastle.openpgp.operator.bc.BcPBESecretKeyDecryptorBuilder;
import org.spongycastle.openpgp.operator.bc.BcPBESecretKeyEncryptorBuilder;
import org.spongycastle.openpgp.operator.bc.BcPGPContentSignerBuilder;
import org.spongycastle.openpgp.operator.bc.BcPGPDigestCalculatorProvider;
import org.spongycastle.openpgp.operator.bc.BcPGPKeyPair;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Date;
import java.util.Iterator;

/**
 * A public key ring with its private key ring, for key generation, password change and export.
 */
public class PGPKeyPair {

	/** RFC 3526 group 14: the 2048-bit MODP prime; its generator is 2. */
	private static final BigInteger MODP_2048 = new BigInteger("FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD1"
			+ "29024E088A67CC74020BBEA63B139B22514A08798E3404DDEF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245"
			+ "E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7EDEE386BFB5A899FA5AE9F24117C4B1FE649286651ECE45B3D"
			+ "C2007CB8A163BF0598DA48361C55D39A69163FA8FD24CF5F83655D23DCA3AD961C62F356208552BB9ED529077096966D"
			+ "670C354E4ABC9804F1746C08CA18217C32905E462E36CE3BE39E772C180E86039B2783A2EC07A28FB5C55DF06F4C52C9"
			+ "DE2BCBF6955817183995497CEA956AE515D2261898FA051015728E5A8AACAA68FFFFFFFFFFFFFFFF", 16);

	/** OpenPGP ids in the declaration order of CypherAlgorithm, HashAlgorithm and CompressionAlgorithm. */
	private static final int[] CIPHER_IDS = { SymmetricKeyAlgorithmTags.TRIPLE_DES, SymmetricKeyAlgorithmTags.CAST5,
			SymmetricKeyAlgorithmTags.BLOWFISH, SymmetricKeyAlgorithmTags.AES_128, SymmetricKeyAlgorithmTags.AES_192,
			SymmetricKeyAlgorithmTags.AES_256, SymmetricKeyAlgorithmTags.TWOFISH, SymmetricKeyAlgorithmTags.DES,
			SymmetricKeyAlgorithmTags.SAFER, SymmetricKeyAlgorithmTags.IDEA };
	/**
	 * Indexed by HashAlgorithm ordinal through ids(), so a value with ordinal 1 maps to
	 * HashAlgorithmTags.SHA256; adding an enum constant needs a matching entry here in the same
	 * position.
	 */
	private static final int[] HASH_IDS = { HashAlgorithmTags.SHA1, HashAlgorithmTags.SHA256, HashAlgorithmTags.SHA384,
			HashAlgorithmTags.SHA512, HashAlgorithmTags.SHA224, HashAlgorithmTags.MD5, HashAlgorithmTags.RIPEMD160,
			HashAlgorithmTags.MD2 };
	/**
	 * Indexed by CompressionAlgorithm ordinal, the same way as the cipher and hash tables.
	 */
	private static final int[] COMPRESSION_IDS = { CompressionAlgorithmTags.ZLIB, CompressionAlgorithmTags.ZIP,
			CompressionAlgorithmTags.BZIP2, CompressionAlgorithmTags.UNCOMPRESSED };

	/**
	 * Final because nothing in this class replaces the public ring; only the private ring changes.
	 */
	private final PGPPublicKeyRing publicRing;
	/**
	 * Not final because changePrivateKeyPassword swaps in the copy encrypted with the new
	 * password.
	 */
	private PGPSecretKeyRing secretRing;

	/**
	 * Used by generateKeyPair, which already has both rings in memory.
	 */
	private PGPKeyPair(PGPPublicKeyRing publicRing, PGPSecretKeyRing secretRing) {
		this.publicRing = publicRing;
		this.secretRing = secretRing;
	}

	/**
	 * Loads a public key file and the private key file that belongs to it (armored or binary).
	 * @throws NoPublicKeyFoundException if the public key file cannot be read or holds no key
	 * @throws WrongPrivateKeyException if the private key file cannot be read or holds no key of that public key
	 */
	public PGPKeyPair(String publicKeyFile, String privateKeyFile)
			throws NoPublicKeyFoundException, WrongPrivateKeyException {
		// PGPLib.open throws IOException for a null path, so a missing argument ends up as
		// NoPublicKeyFoundException.
		try (InputStream in = PGPLib.open(publicKeyFile)) {
			Iterator<PGPPublicKeyRing> rings = new BcPGPPublicKeyRingCollection(PGPUtil.getDecoderStream(in))
					.getKeyRings();
			// An empty or key-less file gives an empty collection. Only the first ring is taken;
			// any later rings in the file are ignored.
			if (!rings.hasNext()) {
				throw new NoPublicKeyFoundException("no public key in " + publicKeyFile);
			}
			publicRing = rings.next();
		} catch (IOException | org.spongycastle.openpgp.PGPException e) {
			// NoPublicKeyFoundException is itself caught by this multi-catch, so it is rethrown
			// unchanged to keep its message from being wrapped a second time.
			if (e instanceof NoPublicKeyFoundException) {
				throw (NoPublicKeyFoundException) e;
			}
			throw new NoPublicKeyFoundException("cannot read the public key: " + PGPLib.message(e), e);
		}
		// The password is null because importPrivateKey does not check it. The private keys stay
		// encrypted until they are used.
		KeyStore keyStore = new KeyStore();
		try {
			keyStore.importPrivateKey(privateKeyFile, null);
		} catch (IOException e) {
			throw new WrongPrivateKeyException("cannot read the private key: " + PGPLib.message(e), e);
		}
		// The match is on the master key id only. The first matching ring wins, and any other
		// rings in the private file are dropped.
		for (PGPSecretKeyRing ring : keyStore.rings) {
			if (ring.getPublicKey().getKeyID() == publicRing.getPublicKey().getKeyID()) {
				secretRing = ring;
				return;
			}
		}
		throw new WrongPrivateKeyException("the private key does not belong to the public key");
	}

	/**
	 * Generates a key pair: for ELGAMAL a DSA 2048 signing master key with an ElGamal encryption subkey over the
	 * RFC 3526 2048-bit group (keySize must be 2048), for RSA an RSA master key and subkey of keySize bits.
	 * The algorithm arrays are stored as the key's preferences, in their order.
	 * @param expirationDays key expiration in days after now; 0 means the key never expires
	 */
	public static PGPKeyPair generateKeyPair(int keySize, String userId, KeyAlgorithm alg, String password,
			CompressionAlgorithm[] compr, HashAlgorithm[] hashes, CypherAlgorithm[] ciphers, long expirationDays)
			throws PGPException {
		// Every library PGPException is turned into this package's PGPException by PGPLib.wrap.
		// The ElGamal size check throws the package type directly.
		try {
			SecureRandom random = new SecureRandom();
			Date now = new Date();
			org.spongycastle.openpgp.PGPKeyPair master;
			org.spongycastle.openpgp.PGPKeyPair sub;
			if (alg == KeyAlgorithm.RSA) {
				AsymmetricCipherKeyPairGenerator rsa = new RSAKeyPairGenerator();
				// Public exponent 65537, with a prime certainty of 12. Master key and subkey come
				// from the same generator but are two separate key pairs.
				rsa.init(new RSAKeyGenerationParameters(BigInteger.valueOf(0x10001), random, keySize, 12));
				master = new BcPGPKeyPair(PublicKeyAlgorithmTags.RSA_GENERAL, rsa.generateKeyPair(), now);
				sub = new BcPGPKeyPair(PublicKeyAlgorithmTags.RSA_GENERAL, rsa.generateKeyPair(), now);
			} else {
				// The ElGamal group is fixed at 2048 bits, so any other size is refused before any
				// work is done. For example, 4096 fails here.
				if (keySize != 2048) {
					throw new PGPException("ElGamal keys have 2048 bits, not " + keySize);
				}
				DSAParametersGenerator params = new DSAParametersGenerator(new SHA256Digest());
				// Fresh DSA domain parameters with L=2048, N=256 and certainty 80, derived with
				// SHA-256. Generating them is the slow step of this branch.
				params.init(new DSAParameterGenerationParameters(2048, 256, 80, random));
				DSAKeyPairGenerator dsa = new DSAKeyPairGenerator();
				dsa.init(new DSAKeyGenerationParameters(random, params.generateParameters()));
				master = new BcPGPKeyPair(PublicKeyAlgorithmTags.DSA, dsa.generateKeyPair(), now);
				ElGamalKeyPairGenerator elGamal = new ElGamalKeyPairGenerator();
				elGamal.init(new ElGamalKeyGenerationParameters(random,
						new ElGamalParameters(MODP_2048, BigInteger.valueOf(2))));
				sub = new BcPGPKeyPair(PublicKeyAlgorithmTags.ELGAMAL_ENCRYPT, elGamal.generateKeyPair(), now);
			}
			PGPSignatureSubpacketGenerator masterPackets = new PGPSignatureSubpacketGenerator();
			// Only the master self-signature carries the usage flags, the algorithm preferences
			// and the modification-detection feature. PGPLib.preferredCiphers later reads the
			// preferred ciphers from it.
			masterPackets.setKeyFlags(false, KeyFlags.CERTIFY_OTHER | KeyFlags.SIGN_DATA);
			masterPackets.setPreferredSymmetricAlgorithms(false, ids(ciphers, CIPHER_IDS));
			masterPackets.setPreferredHashAlgorithms(false, ids(hashes, HASH_IDS));
			masterPackets.setPreferredCompressionAlgorithms(false, ids(compr, COMPRESSION_IDS));
			masterPackets.setFeature(false, Features.FEATURE_MODIFICATION_DETECTION);
			PGPSignatureSubpacketGenerator subPackets = new PGPSignatureSubpacketGenerator();
			// The subkey binding is marked for encryption only, so PGPLib.encryptionKey picks this
			// subkey over the master key.
			subPackets.setKeyFlags(false, KeyFlags.ENCRYPT_COMMS | KeyFlags.ENCRYPT_STORAGE);
			if (expirationDays > 0) {
				// The expiry is stored in seconds after creation, for example 30 days gives
				// 2,592,000. A value of 0 or below writes no expiry, so the key never expires.
				masterPackets.setKeyExpirationTime(false, expirationDays * 86400);
				subPackets.setKeyExpirationTime(false, expirationDays * 86400);
			}
			// SHA-1 serves both as the checksum calculator of the secret keys and as the S2K
			// digest of the AES-256 password encryptor.
			PGPDigestCalculator sha1 = new BcPGPDigestCalculatorProvider().get(HashAlgorithmTags.SHA1);
			// A positive certification binds userId to the master key and is signed with SHA-256.
			// password.toCharArray() means a null password fails here.
			PGPKeyRingGenerator generator = new PGPKeyRingGenerator(PGPSignature.POSITIVE_CERTIFICATION, master,
					userId, sha1, masterPackets.generate(), null,
					new BcPGPContentSignerBuilder(master.getPublicKey().getAlgorithm(), HashAlgorithmTags.SHA256),
					new BcPBESecretKeyEncryptorBuilder(SymmetricKeyAlgorithmTags.AES_256, sha1)
							.build(password.toCharArray()));
			// The subkey gets its own subpackets and no unhashed ones. It is signed and protected
			// by the generator's master key signer and encryptor.
			generator.addSubKey(sub, subPackets.generate(), null);
			return new PGPKeyPair(generator.generatePublicKeyRing(), generator.generateSecretKeyRing());
		} catch (org.spongycastle.openpgp.PGPException e) {
			throw PGPLib.wrap(e);
		}
	}

	/**
	 * Encrypts the private keys with newPassword (same cipher as before, AES-256 if they were unprotected).
	 * @throws WrongPrivateKeyException if oldPassword does not open the private keys
	 */
	public void changePrivateKeyPassword(String oldPassword, String newPassword) throws PGPException {
		if (secretRing == null) {
			throw new NoPrivateKeyFoundException("no private key");
		}
		// One decryptor is used both to test the old password and to decrypt inside
		// copyWithNewPassword.
		PBESecretKeyDecryptor decryptor = new BcPBESecretKeyDecryptorBuilder(new BcPGPDigestCalculatorProvider())
				.build(oldPassword.toCharArray());
		try {
			// Every secret key in the ring is opened, so if the old password fails on any one of
			// them, nothing is changed.
			for (PGPSecretKey key : secretRing) {
				key.extractPrivateKey(decryptor);
			}
		} catch (org.spongycastle.openpgp.PGPException e) {
			throw new WrongPrivateKeyException("wrong password for the private key", e);
		}
		try {
			// The cipher is read from the master secret key. NULL means the keys were unprotected,
			// and in that case AES-256 is used.
			int cipher = secretRing.getSecretKey().getKeyEncryptionAlgorithm();
			// copyWithNewPassword returns a new ring. The field is replaced only after it
			// succeeds, so a failure leaves the old ring in place.
			secretRing = PGPSecretKeyRing.copyWithNewPassword(secretRing, decryptor,
					new BcPBESecretKeyEncryptorBuilder(
							cipher == SymmetricKeyAlgorithmTags.NULL ? SymmetricKeyAlgorithmTags.AES_256 : cipher,
							new BcPGPDigestCalculatorProvider().get(HashAlgorithmTags.SHA1))
							.build(newPassword.toCharArray()));
		} catch (org.spongycastle.openpgp.PGPException e) {
			throw PGPLib.wrap(e);
		}
	}

	/** Writes the public key ring, replacing the file. */
	public void exportPublicKey(String filePath, boolean asciiArmor) throws IOException {
		write(filePath, publicRing, asciiArmor);
	}

	/** Writes the private key ring, replacing the file only once it is complete. */
	public void exportPrivateKey(String filePath, boolean asciiArmor) throws IOException, NoPrivateKeyFoundException {
		// Same guard as in changePrivateKeyPassword; exporting never writes a file without a
		// private key.
		if (secretRing == null) {
			throw new NoPrivateKeyFoundException("no private key");
		}
		write(filePath, secretRing, asciiArmor);
	}

	/**
	 * Runs inside PGPLib.writeFile. Closing out here finishes the armor before the temporary file
	 * is renamed.
	 */
	private static void write(String filePath, PGPKeyRing ring, boolean asciiArmor) throws IOException {
		PGPLib.writeFile(filePath, file -> {
			OutputStream out = asciiArmor ? new ArmoredOutputStream(file) : file;
			ring.encode(out);
			out.close();
		});
	}

	/**
	 * Maps each enum to its OpenPGP id by ordinal and keeps the caller's order. For example,
	 * values whose ordinals are 3 and 0 in CypherAlgorithm give {AES_128, TRIPLE_DES}.
	 */
	private static int[] ids(Enum<?>[] values, int[] idsByOrdinal) {
		int[] ids = new int[values.length];
		for (int i = 0; i < values.length; i++) {
			ids[i] = idsByOrdinal[values[i].ordinal()];
		}
		return ids;
	}
}
