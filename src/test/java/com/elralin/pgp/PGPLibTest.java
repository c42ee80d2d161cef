/*
 * Tests PGP key generation, encryption, decryption and private key password changes against one
 * ElGamal key pair made once for the class. generateKeys writes the public and private key files
 * into a class-wide temporary folder. encrypt produces a message for that public key, and decrypt
 * imports a private key file into a KeyStore and checks that the embedded file name comes back.
 * The tests share these files, so the password test works on a copy of the private key.
 */
package com.elralin.pgp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.elralin.pgp.exceptions.NonPGPDataException;
import com.elralin.pgp.exceptions.WrongPasswordException;
import com.elralin.pgp.exceptions.WrongPrivateKeyException;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class PGPLibTest {
	/**
	 * One folder serves all tests; it exists before generateKeys runs and is deleted after the
	 * last test.
	 */
	@ClassRule
	public static TemporaryFolder dir = new TemporaryFolder();
	private static String publicKey;
	private static String privateKey;
	private static final byte[] TEXT = "Hello, secret world".getBytes(StandardCharsets.UTF_8);

	@BeforeClass
	public static void generateKeys() throws Exception {
		PGPKeyPair pair = PGPKeyPair.generateKeyPair(2048, "alice", KeyAlgorithm.ELGAMAL, "pw",
				new CompressionAlgorithm[] { CompressionAlgorithm.ZIP, CompressionAlgorithm.UNCOMPRESSED },
				new HashAlgorithm[] { HashAlgorithm.SHA256, HashAlgorithm.SHA1 },
				new CypherAlgorithm[] { CypherAlgorithm.CAST5, CypherAlgorithm.AES_256 }, 0);
		publicKey = new File(dir.getRoot(), "alicePub.asc").getPath();
		privateKey = new File(dir.getRoot(), "alicePrvt.asc").getPath();
		pair.exportPublicKey(publicKey, true);
		pair.exportPrivateKey(privateKey, true);
	}

	private static byte[] encrypt() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (InputStream key = new FileInputStream(publicKey)) {
			// The message's file name is note.txt, which decrypt and the file test expect back.
			new PGPLib().encryptStream(new ByteArrayInputStream(TEXT), "note.txt", key, out, true, true);
		}
		return out.toByteArray();
	}

	private static byte[] decrypt(byte[] message, String keyFile, String password) throws IOException, PGPException {
		KeyStore keyStore = new KeyStore();
		keyStore.importPrivateKey(keyFile, password);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// decryptStream returns the embedded file name, so every decryption also checks it.
		assertEquals("note.txt", new PGPLib().decryptStream(new ByteArrayInputStream(message), keyStore, password, out));
		return out.toByteArray();
	}

	@Test
	public void encryptsToExportedKeyAndDecryptsStreamAndFile() throws Exception {
		byte[] message = encrypt();
		// The output must be an ASCII-armoured message before it is round-tripped.
		assertTrue(new String(message, StandardCharsets.US_ASCII).startsWith("-----BEGIN PGP MESSAGE-----"));
		assertArrayEquals(TEXT, decrypt(message, privateKey, "pw"));

		File in = dir.newFile("note.txt.gpg");
		File out = new File(dir.getRoot(), "note.txt");
		Files.write(in.toPath(), message);
		// decryptFile writes the plaintext to the given path and returns the same embedded name.
		assertEquals("note.txt", new PGPLib().decryptFile(in.getPath(), privateKey, "pw", out.getPath()));
		assertArrayEquals(TEXT, Files.readAllBytes(out.toPath()));
	}

	@Test
	public void rejectsWrongPasswordAndNonPgpData() throws Exception {
		try {
			// A wrong password must raise WrongPasswordException instead of producing output.
			decrypt(encrypt(), privateKey, "wrong");
			fail();
		} catch (WrongPasswordException expected) {
		}
		try {
			// Input that is not a PGP message must raise NonPGPDataException.
			decrypt("<html><body>already plain</body></html>".getBytes(StandardCharsets.UTF_8), privateKey, "pw");
			fail();
		} catch (NonPGPDataException expected) {
		}
	}

	@Test
	public void changedKeyPasswordReplacesTheOldOne() throws Exception {
		// Works on a copy so the shared key file keeps password pw for the other tests, in any run
		// order.
		File copy = dir.newFile("copyPrvt.asc");
		Files.copy(new File(privateKey).toPath(), copy.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		PGPKeyPair pair = new PGPKeyPair(publicKey, copy.getPath());
		try {
			// A wrong old password throws WrongPrivateKeyException, a different type from the one
			// decryption throws.
			pair.changePrivateKeyPassword("wrong", "new");
			fail();
		} catch (WrongPrivateKeyException expected) {
		}
		pair.changePrivateKeyPassword("pw", "new");
		// The change is written back over the copy, which the decryptions below re-read.
		pair.exportPrivateKey(copy.getPath(), true);

		byte[] message = encrypt();
		assertArrayEquals(TEXT, decrypt(message, copy.getPath(), "new"));
		try {
			// The old password must no longer open the re-exported key.
			decrypt(message, copy.getPath(), "pw");
			fail();
		} catch (WrongPasswordException expected) {
		}
	}
}
