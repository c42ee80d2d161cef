/*
 * Encrypts data to one or more public keys and decrypts messages with private keys from a
 * KeyStore, parsing OpenPGP packets through the SpongyCastle lightweight API. Encryption picks an
 * encryption key per recipient ring and rejects revoked or expired keys. It agrees on a cipher
 * across all recipients, then stacks the encryption, ZIP compression and literal-data streams.
 * Decryption peels the same layers in reverse: encrypted list, then compressed data, then
 * signatures, then literal data. File variants write through writeFile, so an output file appears
 * only once it is complete. Package helpers here are shared with KeyStore and PGPKeyPair.
 */
package com.elralin.pgp;

import com.elralin.pgp.exceptions.FileIsPBEEncryptedException;
import com.elralin.pgp.exceptions.IntegrityCheckException;
import com.elralin.pgp.exceptions.KeyIsExpiredException;
import com.elralin.pgp.exceptions.KeyIsRevokedException;
import com.elralin.pgp.exceptions.NoPublicKeyFoundException;
import com.elralin.pgp.exceptions.NonPGPDataException;
import com.elralin.pgp.exceptions.WrongPasswordException;
import com.elralin.pgp.exceptions.WrongPrivateKeyException;

import org.spongycastle.bcpg.ArmoredOutputStream;
import org.spongycastle.bcpg.CompressionAlgorithmTags;
import org.spongycastle.bcpg.SymmetricKeyAlgorithmTags;
import org.spongycastle.openpgp.PGPCompressedData;
import org.spongycastle.openpgp.PGPCompressedDataGenerator;
import org.spongycastle.openpgp.PGPEncryptedDataGenerator;
import org.spongycastle.openpgp.PGPEncryptedDataList;
import org.spongycastle.openpgp.PGPLiteralData;
import org.spongycastle.openpgp.PGPLiteralDataGenerator;
import org.spongycastle.openpgp.PGPMarker;
import org.spongycastle.openpgp.PGPOnePassSignatureList;
import org.spongycastle.openpgp.PGPPrivateKey;
import org.spongycastle.openpgp.PGPPublicKey;
import org.spongycastle.openpgp.PGPPublicKeyEncryptedData;
import org.spongycastle.openpgp.PGPPublicKeyRing;
import org.spongycastle.openpgp.PGPSecretKey;
import org.spongycastle.openpgp.PGPSignature;
import org.spongycastle.openpgp.PGPSignatureList;
import org.spongycastle.openpgp.PGPSignatureSubpacketVector;
import org.spongycastle.openpgp.PGPUtil;
import org.spongycastle.openpgp.bc.BcPGPObjectFactory;
import org.spongycastle.openpgp.bc.BcPGPPublicKeyRingCollection;
import org.spongycastle.openpgp.operator.bc.BcPBESecretKeyDecryptorBuilder;
import org.spongycastle.openpgp.operator.bc.BcPGPDataEncryptorBuilder;
import org.spongycastle.openpgp.operator.bc.BcPGPDigestCalculatorProvider;
import org.spongycastle.openpgp.operator.bc.BcPublicKeyDataDecryptorFactory;
import org.spongycastle.openpgp.operator.bc.BcPublicKeyKeyEncryptionMethodGenerator;
import org.spongycastle.util.io.Streams;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * OpenPGP encryption and decryption. Stateless, so one instance may be shared between threads.
 */
public class PGPLib {

	/** Symmetric algorithms the lightweight provider implements (SAFER is not among them). */
	private static final List<Integer> SUPPORTED_CIPHERS = Arrays.asList(SymmetricKeyAlgorithmTags.IDEA,
			SymmetricKeyAlgorithmTags.TRIPLE_DES, SymmetricKeyAlgorithmTags.CAST5, SymmetricKeyAlgorithmTags.BLOWFISH,
			SymmetricKeyAlgorithmTags.DES, SymmetricKeyAlgorithmTags.AES_128, SymmetricKeyAlgorithmTags.AES_192,
			SymmetricKeyAlgorithmTags.AES_256, SymmetricKeyAlgorithmTags.TWOFISH, SymmetricKeyAlgorithmTags.CAMELLIA_128,
			SymmetricKeyAlgorithmTags.CAMELLIA_192, SymmetricKeyAlgorithmTags.CAMELLIA_256);

	/**
	 * Decrypts a file with the private key(s) of a key file into outputFile, which is written only on success.
	 * @return the file name stored in the message (not used for the output path)
	 */
	public String decryptFile(String inputFile, String privateKeyFile, String password, String outputFile)
			throws PGPException, IOException {
		// importPrivateKey ignores the password. A wrong password shows up only when decryptStream
		// extracts the key.
		KeyStore keyStore = new KeyStore();
		keyStore.importPrivateKey(privateKeyFile, password);
		// A one-element array lets the lambda pass the stored file name back out.
		String[] name = new String[1];
		try (InputStream in = open(inputFile)) {
			writeFile(outputFile, out -> name[0] = decryptStream(in, keyStore, password, out));
		}
		return name[0];
	}

	/**
	 * Decrypts an armored or binary message with a private key of the key store into out. A message that is
	 * only compressed, signed or literal is extracted as it is.
	 * @return the file name stored in the message
	 */
	public String decryptStream(InputStream in, KeyStore keyStore, String password, OutputStream out)
			throws PGPException, IOException {
		try {
			BcPGPObjectFactory factory;
			Object o;
			try {
				// getDecoderStream detects ASCII armor and strips it, so armored and binary input
				// share one path.
				factory = new BcPGPObjectFactory(PGPUtil.getDecoderStream(in));
				o = next(factory);
			} catch (IOException | RuntimeException e) {
				throw new NonPGPDataException("not PGP data: " + message(e), e);
			}
			// Null means the input held no packet at all, for example an empty file.
			if (o == null) {
				throw new NonPGPDataException("not PGP data");
			}
			PGPPublicKeyEncryptedData encrypted = null;
			if (o instanceof PGPEncryptedDataList) {
				InputStream clear = null;
				boolean pbeOnly = true;
				search:
				for (Object data : (PGPEncryptedDataList) o) {
					if (!(data instanceof PGPPublicKeyEncryptedData)) {
						continue;
					}
					pbeOnly = false;
					PGPPublicKeyEncryptedData pk = (PGPPublicKeyEncryptedData) data;
					// A key id of 0 marks a hidden recipient. secretKeys(0) then returns every
					// encryption key, and each one is tried in turn.
					for (PGPSecretKey key : keyStore.secretKeys(pk.getKeyID())) {
						try {
							clear = pk.getDataStream(new BcPublicKeyDataDecryptorFactory(extract(key, password)));
							encrypted = pk;
							break search;
						} catch (org.spongycastle.openpgp.PGPException e) {
							// A failure is rethrown unless the recipient is hidden and the failure
							// is a plain library error. This package's own exceptions, such as
							// WrongPasswordException from extract, always propagate. For a hidden
							// recipient a failing key only means trying the next one.
							if (pk.getKeyID() != 0 || e instanceof PGPException) {
								throw e;
							}
						}
					}
				}
				if (encrypted == null) {
					if (pbeOnly) {
						throw new FileIsPBEEncryptedException("the data is encrypted with a password, not a key");
					}
					throw new WrongPrivateKeyException("secret key for decryption not found");
				}
				// The decrypted bytes are a new packet sequence, so a new factory parses them.
				factory = new BcPGPObjectFactory(clear);
				o = next(factory);
			}
			// Only one compression layer is unwrapped; a compressed packet inside another is not
			// opened.
			if (o instanceof PGPCompressedData) {
				factory = new BcPGPObjectFactory(((PGPCompressedData) o).getDataStream());
				o = next(factory);
			}
			// One-pass signature and signature lists are passed over without verification, to
			// reach the literal data.
			while (o instanceof PGPOnePassSignatureList || o instanceof PGPSignatureList) {
				o = next(factory);
			}
			if (!(o instanceof PGPLiteralData)) {
				throw new NonPGPDataException("no literal data in the message");
			}
			PGPLiteralData literal = (PGPLiteralData) o;
			Streams.pipeAll(literal.getInputStream(), out);
			// verify() can only run after the whole literal stream has been read. By then out
			// already holds the data; decryptFile's writeFile deletes its temporary file on this
			// exception.
			if (encrypted != null && encrypted.isIntegrityProtected() && !encrypted.verify()) {
				throw new IntegrityCheckException("integrity check failed");
			}
			return literal.getFileName();
		} catch (org.spongycastle.openpgp.PGPException e) {
			throw wrap(e);
		} catch (RuntimeException e) {
			throw new PGPException("malformed PGP data: " + message(e), e);
		}
	}

	/**
	 * Encrypts data to the first public key in publicKeyStream; internalFileName is the file name stored in the
	 * message. out is not closed.
	 */
	public void encryptStream(InputStream data, String internalFileName, InputStream publicKeyStream,
			OutputStream out, boolean asciiArmor, boolean withIntegrityCheck) throws PGPException, IOException {
		// A length of -1 makes encrypt use partial-length literal packets, since the size of a
		// stream is not known ahead of time.
		encrypt(data, internalFileName, -1, recipients(publicKeyStream), out, asciiArmor, withIntegrityCheck);
	}

	/** As the stream variant, with the public key read from a file and dataLength bytes of data. */
	public void encryptStream(InputStream data, String internalFileName, long dataLength, String publicKeyFile,
			OutputStream out, boolean asciiArmor, boolean withIntegrityCheck) throws PGPException, IOException {
		// Only the key stream is closed here. data and out stay open for the caller.
		try (InputStream key = open(publicKeyFile)) {
			encrypt(data, internalFileName, dataLength, recipients(key), out, asciiArmor, withIntegrityCheck);
		}
	}

	/** Encrypts a file to one public key per key file. */
	public void encryptFile(String dataFile, String[] publicKeyFiles, String outputFile, boolean asciiArmor,
			boolean withIntegrityCheck) throws PGPException, IOException {
		// Each key file adds exactly one ring, the first one in it that can encrypt. An empty
		// array reaches encrypt with no recipients and fails there.
		List<List<PGPPublicKey>> recipients = new ArrayList<>();
		for (String keyFile : publicKeyFiles) {
			try (InputStream key = open(keyFile)) {
				recipients.addAll(recipients(key));
			}
		}
		encryptFile(dataFile, recipients, outputFile, asciiArmor, withIntegrityCheck);
	}

	/**
	 * The key stream is read fully before the data file is opened and is not closed here.
	 */
	public void encryptFile(String dataFile, InputStream publicKeyStream, String outputFile, boolean asciiArmor,
			boolean withIntegrityCheck) throws PGPException, IOException {
		encryptFile(dataFile, recipients(publicKeyStream), outputFile, asciiArmor, withIntegrityCheck);
	}

	/**
	 * Encrypts a file to the keys of the key store with the given user ids (exact match first, then a
	 * case-insensitive part). outputFile may be dataFile.
	 */
	public void encryptFile(String dataFile, KeyStore keyStore, String[] recipientUserIds, String outputFile,
			boolean asciiArmor, boolean withIntegrityCheck) throws PGPException, IOException {
		// publicKeys throws for the first user id with no match, so nothing is written unless
		// every recipient is found.
		List<List<PGPPublicKey>> recipients = new ArrayList<>();
		for (String userId : recipientUserIds) {
			recipients.add(keyStore.publicKeys(userId));
		}
		encryptFile(dataFile, recipients, outputFile, asciiArmor, withIntegrityCheck);
	}

	private void encryptFile(String dataFile, List<List<PGPPublicKey>> recipients, String outputFile,
			boolean asciiArmor, boolean withIntegrityCheck) throws PGPException, IOException {
		// The file's own name is stored in the message, and its length allows a single
		// definite-length literal packet.
		File file = new File(dataFile);
		try (InputStream in = open(dataFile)) {
			// The input is open while writeFile writes a temporary file. The rename happens only
			// after this call returns, which is how outputFile may equal dataFile.
			writeFile(outputFile, out -> encrypt(in, file.getName(), file.length(), recipients, out, asciiArmor,
					withIntegrityCheck));
		}
	}

	/** Encrypts with a definite-length literal packet when dataLength >= 0, else with partial packets. */
	private static void encrypt(InputStream data, String name, long dataLength, List<List<PGPPublicKey>> recipients,
			OutputStream out, boolean asciiArmor, boolean withIntegrityCheck) throws PGPException, IOException {
		try {
			List<PGPPublicKey> keys = new ArrayList<>();
			List<Integer> ciphers = null;
			for (List<PGPPublicKey> ring : recipients) {
				PGPPublicKey key = encryptionKey(ring);
				if (key == null) {
					// Names the master key of the ring, because no key in that ring can encrypt.
					throw new NoPublicKeyFoundException("the key " + KeyPairInformation.keyId2Hex(ring.get(0).getKeyID())
							+ " cannot encrypt");
				}
				// Both the chosen encryption key and its ring's master key must be unrevoked and
				// unexpired.
				for (PGPPublicKey k : new PGPPublicKey[] { key, ring.get(0) }) {
					if (k.hasRevocation()) {
						throw new KeyIsRevokedException("the key " + KeyPairInformation.keyId2Hex(k.getKeyID())
								+ " is revoked");
					}
					// A validity of 0 means no expiry. Otherwise the key expires at creation time
					// plus validity, for example created at t with 86400 seconds expires at t +
					// 86,400,000 ms.
					if (k.getValidSeconds() > 0
							&& k.getCreationTime().getTime() + k.getValidSeconds() * 1000 < System.currentTimeMillis()) {
						throw new KeyIsExpiredException("the key " + KeyPairInformation.keyId2Hex(k.getKeyID())
								+ " has expired");
					}
				}
				keys.add(key);
				List<Integer> preferred = preferredCiphers(ring);
				if (ciphers == null) {
					ciphers = preferred;
				} else {
					// The cipher order follows the first recipient. Later recipients only remove
					// entries that they do not also list.
					ciphers.retainAll(preferred);
				}
			}
			if (ciphers == null) {
				throw new NoPublicKeyFoundException("no recipient given");
			}
			// This list can never end up empty: preferredCiphers always adds TRIPLE_DES, so it
			// survives every intersection, and it is supported. For example, [AES_256, AES_128,
			// CAST5, TRIPLE_DES] and [AES_128, TRIPLE_DES, TRIPLE_DES] leave [AES_128,
			// TRIPLE_DES]; with no AES_256 present, AES_128 is chosen.
			ciphers.retainAll(SUPPORTED_CIPHERS);
			int cipher = ciphers.contains(SymmetricKeyAlgorithmTags.AES_256) ? SymmetricKeyAlgorithmTags.AES_256
					: ciphers.get(0);

			// Armor wraps only the outer stream; the packet layers write into it unchanged.
			OutputStream target = asciiArmor ? new ArmoredOutputStream(out) : out;
			PGPEncryptedDataGenerator encryptor = new PGPEncryptedDataGenerator(new BcPGPDataEncryptorBuilder(cipher)
					.setWithIntegrityPacket(withIntegrityCheck).setSecureRandom(new SecureRandom()));
			for (PGPPublicKey key : keys) {
				encryptor.addMethod(new BcPublicKeyKeyEncryptionMethodGenerator(key));
			}
			// The 65536-byte buffer makes the encrypted packet use partial lengths, so its total
			// size need not be known.
			OutputStream encrypted = encryptor.open(target, new byte[1 << 16]);
			// ZIP compression is always applied, whatever compression the recipient prefers.
			PGPCompressedDataGenerator compressor = new PGPCompressedDataGenerator(CompressionAlgorithmTags.ZIP);
			OutputStream compressed = compressor.open(encrypted);
			PGPLiteralDataGenerator literal = new PGPLiteralDataGenerator();
			OutputStream literalOut = dataLength >= 0
					? literal.open(compressed, PGPLiteralData.BINARY, name, dataLength, new Date())
					: literal.open(compressed, PGPLiteralData.BINARY, name, new Date(), new byte[1 << 16]);
			Streams.pipeAll(data, literalOut);
			// The layers close from the inside out, so each one finishes its packet before the
			// layer holding it does.
			literal.close();
			compressor.close();
			encryptor.close();
			// Closing the armored stream writes the armor trailer. A raw out is not closed, which
			// leaves it to the caller.
			if (asciiArmor) {
				target.close();
			}
		} catch (org.spongycastle.openpgp.PGPException e) {
			throw wrap(e);
		}
	}

	/** Reads the first key ring that has an encryption key. */
	private static List<List<PGPPublicKey>> recipients(InputStream publicKeyStream) throws PGPException, IOException {
		// On the first ring with an encryption key, the result is a list with that one ring; any
		// later rings are never read.
		try {
			for (PGPPublicKeyRing ring : new BcPGPPublicKeyRingCollection(PGPUtil.getDecoderStream(publicKeyStream))) {
				List<PGPPublicKey> keys = list(ring.getPublicKeys());
				if (encryptionKey(keys) != null) {
					List<List<PGPPublicKey>> recipients = new ArrayList<>();
					recipients.add(keys);
					return recipients;
				}
			}
		} catch (org.spongycastle.openpgp.PGPException e) {
			// A parse failure in the key data is reported as a missing key, as is a stream with no
			// ring that can encrypt.
			throw new NoPublicKeyFoundException("no public key: " + message(e), e);
		}
		throw new NoPublicKeyFoundException("no public encryption key found");
	}

	/** The first encryption subkey of a ring (master key first), else the master key if it can encrypt. */
	private static PGPPublicKey encryptionKey(List<PGPPublicKey> ring) {
		// Index 0 is the master key, so subkeys are tried first. For example, [DSA master, ElGamal
		// subkey] yields the subkey.
		for (int i = 1; i < ring.size(); i++) {
			if (ring.get(i).isEncryptionKey()) {
				return ring.get(i);
			}
		}
		return ring.get(0).isEncryptionKey() ? ring.get(0) : null;
	}

	/** The recipient's preferred ciphers from its self-signatures; TRIPLE_DES is always implied (RFC 4880). */
	private static List<Integer> preferredCiphers(List<PGPPublicKey> ring) {
		List<Integer> ciphers = new ArrayList<>();
		search:
		for (PGPPublicKey key : ring) {
			for (Iterator<?> it = key.getSignatures(); it.hasNext();) {
				PGPSignatureSubpacketVector hashed = ((PGPSignature) it.next()).getHashedSubPackets();
				if (hashed != null && hashed.getPreferredSymmetricAlgorithms() != null) {
					for (int alg : hashed.getPreferredSymmetricAlgorithms()) {
						ciphers.add(alg);
					}
					break search;
				}
			}
		}
		// Appended even when the list already contains it; a duplicate does no harm to retainAll
		// or contains.
		ciphers.add(SymmetricKeyAlgorithmTags.TRIPLE_DES);
		return ciphers;
	}

	private static PGPPrivateKey extract(PGPSecretKey key, String password) throws WrongPasswordException {
		try {
			// A null password becomes an empty char array, which can open only unprotected keys.
			return key.extractPrivateKey(new BcPBESecretKeyDecryptorBuilder(new BcPGPDigestCalculatorProvider())
					.build(password == null ? new char[0] : password.toCharArray()));
		} catch (org.spongycastle.openpgp.PGPException e) {
			throw new WrongPasswordException("wrong password for the private key", e);
		}
	}

	/**
	 * Marker packets carry no data and are skipped, so callers see the first real packet, or null
	 * at the end.
	 */
	private static Object next(BcPGPObjectFactory factory) throws IOException {
		Object o = factory.nextObject();
		while (o instanceof PGPMarker) {
			o = factory.nextObject();
		}
		return o;
	}

	static <T> List<T> list(Iterator<T> it) {
		List<T> list = new ArrayList<>();
		while (it.hasNext()) {
			list.add(it.next());
		}
		return list;
	}

	static InputStream open(String file) throws IOException {
		if (file == null) {
			throw new IOException("no file given");
		}
		return new FileInputStream(file);
	}

	/**
	 * The generic E lets a lambda throw checked exceptions such as PGPException, which writeFile
	 * passes on with their own type.
	 */
	interface Output<E extends Exception> {
		void writeTo(OutputStream out) throws IOException, E;
	}

	/** Writes path through a temporary file, so a failure leaves no partial file and path may be an input. */
	static <E extends Exception> void writeFile(String path, Output<E> body) throws IOException, E {
		// The temporary file sits next to the target, for example out.pgp.tmp for out.pgp.
		File tmp = new File(path + ".tmp");
		try (OutputStream out = new FileOutputStream(tmp)) {
			body.writeTo(out);
		} catch (Exception e) {
			tmp.delete();
			throw e;
		}
		// If the rename fails, the temporary file is removed and the target is left as it was
		// before the call.
		if (!tmp.renameTo(new File(path))) {
			tmp.delete();
			throw new IOException("cannot write " + path);
		}
	}

	/**
	 * Some exceptions have no message, so the class name is used to keep error texts non-empty.
	 */
	static String message(Exception e) {
		return e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
	}

	/**
	 * Exceptions that are already this package's type pass through unchanged; only plain library
	 * ones are wrapped.
	 */
	static PGPException wrap(org.spongycastle.openpgp.PGPException e) {
		return e instanceof PGPException ? (PGPException) e : new PGPException(message(e), e);
	}
}
