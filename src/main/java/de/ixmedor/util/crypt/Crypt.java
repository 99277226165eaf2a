/*
 * Derives symmetric keys from passwords with PBKDF2, builds Ciphers initialized with a zero-filled
 * IV of one block, and runs bytes or streams through them. The same password, iterations and key
 * length always give the same key, because the salt can be computed from the password itself. main
 * is a command-line tool built on these helpers. It parses options, derives one Cipher, and
 * encrypts or decrypts a single file or a folder tree in place. Name changes from the cipher or an
 * extension mark are collected during the walk and applied only after every file's contents are
 * done.
 */
package de.ixmedor.util.crypt;

import de.ixmedor.util.collection.Pair;
import de.ixmedor.util.config.ArgsL;
import de.ixmedor.util.config.UndefinedOptionException;
import de.ixmedor.util.io.ByteBufferInputStream;
import de.ixmedor.util.io.ByteBufferOutputStream;
import de.ixmedor.util.io.IO;
import de.ixmedor.util.io.NIO;
import de.ixmedor.util.stringing.HexStringing;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Provides numerous static helper methods for cryptography tasks.
 */
public abstract class Crypt {
	
	/**
	 * Prints each installed security provider, then each of its services on its own line indented
	 * by a tab; used for the "providers" option.
	 */
	private static void showProvidersAndServices () {
		for (Provider provider : Security.getProviders()) {
			System.out.println(provider);
			for (Provider.Service service : provider.getServices()) {
				System.out.println("\t" + service);
			}
		}
	}

	private static byte[] generateSalt () throws NoSuchAlgorithmException {
		SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
		byte[] salt = new byte[8];
		random.nextBytes(salt);
		return salt;
	}
	
	/**
	 * Builds a salt only from the password, so the same password always yields the same bytes. The
	 * first pass XORs the low 8 bits of each char into consecutive slots, starting at arr[0] % len
	 * and wrapping. The second pass XORs each char again into slot c % len. For "ac" and len 8:
	 * 'a'=97 starts at slot 1, giving slot1=97 and slot2=99; then slot1 ^= 97 gives 0 and slot3 ^=
	 * 99. The result is slot2=99, slot3=99 and the rest 0. An empty array throws at arr[0], and
	 * len must be positive.
	 */
	private static byte[] deriveSalt (char[] arr, int len) {
			byte[] salt = new byte[len];
			int p = (arr[0] % len);
			for (char c : arr) {
				salt[p] ^= (c & 0xff);
				p++;
				if (p == salt.length) {
					p = 0;
				}
			}
			for (char c : arr) {
				salt[c % len] ^= (c & 0xff);
			}
			return salt;
	}
	
	/** Creates a Cipher for the given key and transformation, initialized with a zero-filled IV. */
	public static Cipher createCipher (int opmode, SecretKey key, String transformation) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException {
		Cipher cipher = Cipher.getInstance(transformation);
		// The IV is always getBlockSize() zero bytes (16 for AES). Every Cipher made here and in
		// CryptFormat therefore uses the same IV, which is what lets a separately created
		// decryptor read what an encryptor wrote with the same key.
		cipher.init(opmode, key, new IvParameterSpec(new byte[cipher.getBlockSize()]));
		return cipher;
	}
	
	/** Creates an appropriate SecretKeySpec and returns a matching Cipher based on key bytes and transformation String. */
	public static Cipher createCipher (int opmode, byte[] key, String transformation) throws InvalidKeyException, InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchPaddingException {
		// The key algorithm is the text before the first '/': "AES/CBC/PKCS5Padding" gives "AES",
		// and a bare "AES" is used as is. A leading '/' makes indexOf return 0, so the whole
		// string is used.
		String algorithm = transformation.indexOf('/') > 0 ? transformation.substring(0, transformation.indexOf('/')) : transformation;
		return createCipher (opmode, new SecretKeySpec(key,	algorithm), transformation);
	}
	
	
	/** Derives a key from a password and a salt (and a number of iterations and the length of the resulting key). */
	public static byte[] keyForPassword (char[] array, byte[] salt, int iterations, int derivedKeyLength) throws NoSuchAlgorithmException, InvalidKeySpecException {		
		String algorithm = "PBKDF2WithHmacSHA1";
		// A null salt is replaced by one computed from the password. Callers that pass null can
		// then re-derive the identical key later without storing a salt.
		if (salt == null) {
			salt = deriveSalt(array, 8);
		}
		// PBEKeySpec takes the key length in bits, so 128 yields a 16-byte key.
		KeySpec spec = new PBEKeySpec(array, salt, iterations, derivedKeyLength);
        SecretKeyFactory factory = SecretKeyFactory.getInstance(algorithm);
        return factory.generateSecret(spec).getEncoded();
	}
	
	/** Derives a key from a password, using a salt derived from the password itself and a fixed number of iterations and key length. */
	public static byte[] keyForPassword (char[] array) throws NoSuchAlgorithmException, InvalidKeySpecException {
		// The fixed 7893 iterations differ from main's default of 3751. Keys from this overload
		// and from main with default options therefore differ for the same password.
		return keyForPassword(array, deriveSalt(array, 8), 7893, 128);
	}
	
	/** Returns an encrypting Cipher created in accordance with the specified key and transformation. */
	public static Cipher createEncryptor (String transformation, SecretKey key) throws InvalidKeyException, InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchPaddingException {
		return createCipher (Cipher.ENCRYPT_MODE, key, transformation);
	}
	
	/** Returns an encrypting Cipher created in accordance with the specified key and transformation. */
	public static Cipher createEncryptor (String transformation, byte[] key) throws InvalidKeyException, InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchPaddingException {
		return createCipher (Cipher.ENCRYPT_MODE, key, transformation);
	}
	
	/** Returns a decrypting Cipher created in accordance with the specified key and transformation. */
	public static Cipher createDecryptor (String transformation, SecretKey key) throws InvalidKeyException, InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchPaddingException {
		return createCipher (Cipher.DECRYPT_MODE, key, transformation);
	}
	
	/** Returns a decrypting Cipher created in accordance with the specified key and transformation. */
	public static Cipher createDecryptor (String transformation, byte[] key) throws InvalidKeyException, InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchPaddingException {
		return createCipher (Cipher.DECRYPT_MODE, key, transformation);
	}
	
	public static byte[] apply (byte[] data, Cipher cipher) throws IllegalBlockSizeException, BadPaddingException {
		// doFinal processes the whole array in one call and returns the full output. It leaves the
		// Cipher ready for another message with the same key and IV.
		return cipher.doFinal(data);
	}
	
	public static void apply (byte[] data, OutputStream out, Cipher cipher) throws IllegalBlockSizeException, BadPaddingException, IOException {
		// The cipher runs as bytes are written into the CipherOutputStream; its final block is
		// only emitted when that stream is closed.
		IO.transferBytes(new ByteBufferInputStream(data), new CipherOutputStream(out, cipher));
	}
	
	public static byte[] apply (InputStream in, Cipher cipher) throws IllegalBlockSizeException, BadPaddingException, IOException {
		// 32768 is only the starting capacity of the in-memory buffer that collects the whole
		// transformed stream before it is returned as an array.
		ByteBufferOutputStream bos = new ByteBufferOutputStream(32768);
		IO.transferBytes(new CipherInputStream(in, cipher), bos);
		return bos.toByteArray();
	}
	
	public static void apply (InputStream in, OutputStream out, Cipher cipher) throws IllegalBlockSizeException, BadPaddingException, IOException {
		IO.transferBytes(in, new CipherOutputStream(out, cipher));
	}
	
	
	
	/**
	 * Computes a file name's counterpart. Encrypting turns the name's bytes into cipher output
	 * written as hex, then appends encMark. With a null cipher and mark ".enc", "a.txt" becomes
	 * "a.txt.enc". Decrypting strips encMark, hex-decodes the rest and runs the cipher, so
	 * "a.txt.enc" becomes "a.txt" when the cipher is null. getBytes and new String use the
	 * platform default charset.
	 */
	private static String deriveOutputName (String in, boolean encrypt, Cipher cipher, String encMark) throws IllegalBlockSizeException, BadPaddingException, IOException {
		if (encrypt) {
			if (cipher != null) {
				in = HexStringing.toHexString(apply(in.getBytes(), cipher));
			}
			return encMark != null ? in + encMark : in;
		} else {
			if (encMark != null) {
				// A name lacking the mark is returned unchanged rather than treated as an error.
				if (!in.endsWith(encMark)) return in;
				in = in.substring(0, in.length() - encMark.length());
			}
			if (cipher != null) {
				return new String(apply(HexStringing.bytesFromHexString(in), cipher));
			}
			return in;
		}
	}
	
	private static File applyToName (File f, boolean encrypt, Cipher cipher, String encMark, boolean verbose) throws IOException {
		String name;
		try {
			name = deriveOutputName(f.getName(), encrypt, cipher, encMark);
		} catch (IllegalBlockSizeException | BadPaddingException e) {
			throw new IOException("Error deriving output name.", e);
		}
		// Keeps the parent directory, so only the last path element is changed; a file with no
		// parent gets a relative File of the new name.
		return f.getParentFile() != null ? new File(f.getParentFile(), name) : new File(name);
	}
	
	private static boolean applyToRegularFile (File f, Cipher cipher, boolean encrypt, String encMark) throws IOException {
		// With a mark set, a file already ending in it is not encrypted again, and a file without
		// it is not decrypted. Returning false tells callers to skip its rename too.
		if (encMark != null) {
			if (encrypt & f.getName().endsWith(encMark)) {
				System.err.println("Input file to encrypt is already encrypted.");
				return false;
			} else if (!encrypt & !f.getName().endsWith(encMark)) {
				System.err.println("Input file to decrypt is not marked as being encrypted.");
				return false;
			}
		}
		try {
			// Reads the whole file into memory and overwrites the same file with the result, so
			// the file's size limits what fits in memory.
			NIO.writeBytes(apply(NIO.readBytes(f), cipher), f);
			return true;
		} catch (IllegalBlockSizeException | BadPaddingException e) {
			throw new IOException("Error " + (encrypt ? "en" : "de") + "crypting " + f + ".", e);
		}
	}

	public static void main (String[] args) throws UndefinedOptionException {
		ArgsL ma = new ArgsL('-', false);
		ma.text("Crypt 1.4 - Usage:\n", false);
		
		ma.text("");
		ma.text("Show info about cryptographic infrastructure:");
		ma.option("providers", "Lists the cryptography providers and services available in the JRE");
		
		ma.text("");
		ma.text("Parameters used to set up the Cipher:");
		ma.option("transformation", "AES/CBC/PKCS5Padding", "The transformation to use");
		ma.option("password", String.class, ArgsL.Optionality.OPTIONAL, ArgsL.Cardinality.SINGLE, "A password from which to derive the key");
		ma.option("keylength", 128, "The length of the key (in bits)");
		ma.option("iterations", 3751, "The number of iterations used to create the key");
		
		ma.text("");
		ma.text("Parameters used to decide upon what to do and what to apply it on:");
		ma.option("action", String.class, "(en|de)crypt", ArgsL.Optionality.OPTIONAL, ArgsL.Cardinality.SINGLE, "The job to do, must be \"encrypt\" or \"decrypt\"");
		ma.option("input", String.class, "The input file or folder to process");
		ma.option("recurse", "If 'input' is a folder, recurse into its subfolders?");
		ma.option("mark", "", "Mark encrypted files with the specified postfix (optional)");
		ma.option("includeNames", "",
			"Apply encryption/decryption on names of [f]iles, [s]ubdirectories, and/or the [r]ootdirectory also? (The letters f, s and r can be specified in any order.)");
		
		ma.text("");
		ma.option("verbose", "Show what's going on?");
		ma.option("v", "Show what's going on?");
		
		ma.text("");
		ma.option("h", "Show this usage info");
		ma.option("?", "Show this usage info");
		
		// eval returning false means the arguments could not be parsed; usage then goes to
		// standard error.
		if (!ma.eval(args)) {
			System.err.println(ma.usage());
			return;
		}
		if (ma.get("h") == Boolean.TRUE || ma.get("?") == Boolean.TRUE) {
			System.out.println(ma.usage());
			return;
		}
		
		if (ma.get("action") != null) {
			// Only the exact value "encrypt" encrypts; any other action value decrypts.
			final boolean encrypt = "encrypt".equals(ma.get("action"));
			Cipher cipher;
			try {
				String key = ma.get("password");
				if (key == null) {
					System.err.println("No password specified.");
					return;
				}
				// A null salt makes keyForPassword compute the salt from the password. Decrypting
				// with the same password, iterations and key length therefore rebuilds the key
				// used for encrypting.
				byte[] kbytes = keyForPassword(key.toCharArray(), null, (Integer) ma.get("iterations"), (Integer) ma.get("keylength"));
				cipher = encrypt ? 
					createEncryptor((String) ma.get("transformation"), kbytes) : 
					createDecryptor((String) ma.get("transformation"), kbytes);
			} catch (NoSuchAlgorithmException | InvalidKeySpecException | UndefinedOptionException | 
					InvalidKeyException | InvalidAlgorithmParameterException | NoSuchPaddingException e) {
				System.err.println("Error creating Cipher.");
				e.printStackTrace();
				return;
			}
			String input = ma.get("input");
			if (input == null) {
				System.err.println("Input not specified.");
				return;
			}
			File inputF = new File(input);
			if (!inputF.exists()) {
				System.err.println("Input file " + input + " doesn't exist.");
				return;
			}
			final String mark = ma.get("mark");
			// The default "" for mark means no mark; every later check tests encMark for null.
			final String encMark = !mark.isEmpty() ? mark : null;
			final boolean verbose = ma.get("verbose") == Boolean.TRUE || ma.get("v") == Boolean.TRUE;
			String inclNames = ma.get("includeNames");
			// Each letter turns on one kind of name transformation independently, so "fs", "sf"
			// and "rsf" are all valid.
			final boolean inclFileNames    = inclNames != null && inclNames.indexOf('f') > -1;
			final boolean inclSubDirNames  = inclNames != null && inclNames.indexOf('s') > -1;
			final boolean inclRootDirName  = inclNames != null && inclNames.indexOf('r') > -1;
			
			try {
				final List<Pair<File, File>> fileRenames = new LinkedList<>();
				if (inputF.isFile()) {
					if (applyToRegularFile(inputF, cipher, encrypt, encMark)) {
						if (verbose) System.out.println((encrypt ? "En" : "De") + "crypted: " + inputF.getPath());
						// A single input file is renamed only if names are included or a mark is
						// set; otherwise the run ends after writing its contents.
						if (inclFileNames || encMark != null) {
							fileRenames.add(new Pair<File, File>(inputF, applyToName(inputF, encrypt, inclFileNames ? cipher : null, encMark, verbose)));
						} else return;
					} else return;
				} else { 
					FileVisitor<Path> v = new FileVisitor<Path>() {
						public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
		                    return FileVisitResult.CONTINUE; 
		                }
	
						public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
							File f = file.toFile();
							// With a depth of 1 the walk reports subfolders through visitFile
							// rather than entering them, and isFile skips them. The single Cipher
							// is reused for every file because doFinal resets it after each one.
							if (f.isFile() && applyToRegularFile(f, cipher, encrypt, encMark)) {
								if (verbose) System.out.println((encrypt ? "En" : "De") + "crypted: " + f.getPath());
								if (inclFileNames || encMark != null) fileRenames.add(new Pair<File, File>(f, applyToName(f, encrypt, inclFileNames ? cipher : null, encMark, verbose)));
							}
		                    return FileVisitResult.CONTINUE;
		                }
	
		                public FileVisitResult visitFileFailed(Path file, IOException exc) throws IOException {
		                    System.err.println("Failed to visit path " + file + ": " + exc);
		                    return FileVisitResult.CONTINUE;
		                }
	
		                public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
		                	File d = dir.toFile();
		                	// The root folder is recognised by equality with inputF and uses the
		                	// 'r' flag; every other folder uses 's'. With a mark set, each visited
		                	// folder is queued even when its name is not encrypted.
		                	boolean inclDirName = (d.equals(inputF)) && inclRootDirName || (!d.equals(inputF)) && inclSubDirNames;
		                	if (inclDirName || encMark != null) {
		                		fileRenames.add(new Pair<File, File>(d, applyToName(d, encrypt, inclDirName ? cipher : null, encMark, verbose)));
		                	}
		                    return FileVisitResult.CONTINUE;
		                }
					};
					// Integer.MAX_VALUE lets the walk go through all subfolders; 1 limits it to
					// the input folder's direct entries.
					Files.walkFileTree(inputF.toPath(), Collections.<FileVisitOption>emptySet(), ma.get("recurse") == Boolean.TRUE ? Integer.MAX_VALUE : 1, v); 
				}
				
				// now for the actual renaming
				if (!fileRenames.isEmpty()) {
					// Renames run in the order they were queued. A folder is queued in
					// postVisitDirectory, after all its entries, so children are moved while their
					// recorded paths, which still use the folder's old name, remain valid.
					for (Pair<File, File> p : fileRenames) {
						Files.move(p.t_.toPath(), p.u_.toPath());
						if (verbose) {
							System.out.println("Renamed: " + p.t_.toPath() + " => " + p.u_.getName());
						}
					}
				}
			} catch (Exception x) {
				x.printStackTrace();
			}
		} else {
			// Without an action, the tool only lists providers or prints usage.
			if ((Boolean) ma.get("providers")) {
				showProvidersAndServices();
			} else {
				System.out.println(ma.usage());
			}
		}
	}
	
}
