/*
 * Wraps output streams in CipherOutputStream and input streams in CipherInputStream, so data
 * written through this format is encrypted and data read through it is decrypted. A Strategy
 * chosen by the Builder decides where each stream's Cipher comes from. ReadyCipherStrategy borrows
 * from two pools of Ciphers already initialized for encrypting and decrypting with the key.
 * RawCipherStrategy borrows uninitialized Ciphers from a static pool shared by transformation and
 * initializes them for each stream. Either way the Cipher goes back to its pool when the wrapping
 * stream is closed, so callers must close what they get.
 */
package de.ixmedor.util.crypt;

import de.ixmedor.util.config.Props;
import de.ixmedor.util.format.Bytes2BytesFormatSingle;
import de.ixmedor.util.pool.Pool;
import de.ixmedor.util.pool.PoolElementManager;
import de.ixmedor.util.pool.PoolElementProvisionException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** Serves to apply crypting transformations to streams. */
public class CryptFormat extends Bytes2BytesFormatSingle {

	/**
	 * Hides the two ways of getting a Cipher behind one pair of decorate methods that the format's
	 * own decorate methods forward to.
	 */
	private abstract static class Strategy {
		abstract OutputStream decorate(OutputStream out) throws IOException;
		abstract InputStream decorate(InputStream in) throws IOException;
	}
	
	/**
	 * Its two pools hold Ciphers fixed to one key, one already in encrypt mode and one in decrypt
	 * mode, so a borrowed Cipher is used without further init.
	 */
	private static class ReadyCipherStrategy extends Strategy {
		private final Pool<Cipher> encryptorPool_;
		private final Pool<Cipher> decryptorPool_;
		
		ReadyCipherStrategy(Pool<Cipher> encryptorPool, Pool<Cipher> decryptorPool) {
			encryptorPool_ = encryptorPool;
			decryptorPool_ = decryptorPool;
		}
		
		@Override
		final OutputStream decorate(OutputStream out) throws IOException {
			try {
				final Cipher encryptor = encryptorPool_.get();
				return new CipherOutputStream(out, encryptor) {
					@Override
					public void close () throws IOException {
						// The cipher is returned only after super.close has flushed the final
						// block, so another stream never gets a Cipher in mid-message.
						super.close();
						encryptorPool_.put(encryptor);
					}
				};
			} catch (PoolElementProvisionException e) {
				throw new IOException("Error preparing Format.", e);
			}
		}
		
		@Override
		final InputStream decorate(InputStream in) throws IOException {
			try {
				final Cipher decryptor = decryptorPool_.get();
				return new CipherInputStream(in, decryptor) {
					@Override
					public void close () throws IOException {
						super.close();
						decryptorPool_.put(decryptor);
					}
				};
			} catch (PoolElementProvisionException e) {
				throw new IOException("Error preparing Format.", e);
			}
		}
	}
	
	/**
	 * The shared pool may hand out a Cipher last used with another key or mode, so each decorate
	 * call initializes it with this strategy's key first.
	 */
	private static class RawCipherStrategy extends Strategy {
		private final Pool<Cipher> pool_;
		private final SecretKey sk_;
		
		RawCipherStrategy(Pool<Cipher> pool, SecretKey sk) {
			pool_ = pool;
			sk_ = sk;
		}
		
		@Override
		final OutputStream decorate(OutputStream out) throws IOException {
			try {
				final Cipher cipher = pool_.get();
				// Uses the same zero IV of one block as Crypt.createCipher, so streams written
				// here can be read by a Cipher from either source with the same key.
				cipher.init(Cipher.ENCRYPT_MODE, sk_, new IvParameterSpec(new byte[cipher.getBlockSize()]));
				return new CipherOutputStream(out, cipher) {
					@Override
					public void close () throws IOException {
						super.close();
						pool_.put(cipher);
					}
				};
			} catch (PoolElementProvisionException | InvalidKeyException | InvalidAlgorithmParameterException e) {
				throw new IOException("Error preparing Format.", e);
			}
		}
		
		@Override
		InputStream decorate(InputStream in) throws IOException {
			try {
				final Cipher cipher = pool_.get();
				cipher.init(Cipher.DECRYPT_MODE, sk_, new IvParameterSpec(new byte[cipher.getBlockSize()]));
				return new CipherInputStream(in, cipher) {
					@Override
					public void close () throws IOException {
						super.close();
						pool_.put(cipher);
					}
				};
			} catch (PoolElementProvisionException | InvalidKeyException | InvalidAlgorithmParameterException e) {
				throw new IOException("Error preparing Format.", e);
			}
		}
		
		@Override
		public String toString () {
			return "RawCipherStrategy, sk=" + sk_;
		}
	}
	
	private final String transformation_;
	private Strategy strategy_;
	private final Props eniKeyProps_;
	
	/**
	 * fileExtension_ is the inherited field; it is set here because the class declares no field of
	 * that name.
	 */
	private CryptFormat (Strategy strategy, String transformation, String fileExtension, Props eniKeyProps) {
		strategy_ = strategy;
		transformation_ = transformation;
		fileExtension_ = fileExtension;
		eniKeyProps_ = eniKeyProps;
	}

	@Override
	protected OutputStream decorate (OutputStream out) throws IOException {
		return strategy_.decorate(out);
	}
	
	@Override
	protected InputStream decorate (InputStream in) throws IOException {
		return strategy_.decorate(in);
	}
	
	/**
	 * Collects key, transformation, file extension and Props, and builds a CryptFormat from them.
	 * build clears the key fields, so a Builder needs a new key before each further build.
	 */
	public static class Builder {
		/** Shared pools of uninitialized Ciphers, keyed by transformation. */
		private static Map<String, Pool<Cipher>> rawCipherPools_;
		private SecretKey sk_;
		private byte[] bk_;
		private String transformation_ = "AES/CBC/PKCS5Padding";
		/** The Props supplied to eniKey() */
		private Props eniKeyProps_;
		private String fileExtension_ = ".enc";
		private boolean rawCipherPool_ = false;
		
		/**
		 * Turns the checked provisioning error from building the pool into an unchecked
		 * IllegalStateException, so build declares no checked exceptions.
		 */
		private static Pool<Cipher> createCipherPool (final PoolElementManager<Cipher> pem) {
			try {
				return Pool.<Cipher>builder().elementManager(pem).build();
			} catch (PoolElementProvisionException e1) {
				throw new IllegalStateException("Error creating Cipher pool.", e1);
			}
		}
		
		/**
		 * Provides uninitialized Ciphers; reset does nothing because each borrower calls init
		 * itself.
		 */
		private static PoolElementManager<Cipher> poolElementManagerFor (final String transformation) {
			return new PoolElementManager<Cipher>() {
				@Override
				public Cipher provideNewElement () throws PoolElementProvisionException {
					try {
						return Cipher.getInstance(transformation);
					} catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
						throw new PoolElementProvisionException("Failed to create Cipher.", e);
					}
				}
				@Override
				public void reset (Cipher e) { }
			};
		}
		
		/**
		 * Each new Cipher is initialized at creation for one mode and key through
		 * Crypt.createCipher.
		 */
		private static PoolElementManager<Cipher> poolElementManagerFor (final int opMode, final SecretKey sk, final String transformation) {
			return new PoolElementManager<Cipher>() {
				@Override
				public Cipher provideNewElement () throws PoolElementProvisionException {
					try {
						return Crypt.createCipher(opMode, sk, transformation);
					} catch (NoSuchAlgorithmException | InvalidKeyException | InvalidAlgorithmParameterException | NoSuchPaddingException e) {
						throw new PoolElementProvisionException("Failed to create Cipher.", e);
					}
				}
				@Override
				public void reset (Cipher e) {
					try { // a Cipher whose doFinal failed (e.g. wrong key) is unusable until initialized again
						e.init(opMode, sk, new IvParameterSpec(new byte[e.getBlockSize()]));
					} catch (InvalidKeyException | InvalidAlgorithmParameterException x) { /* initialized the same way before */ }
				}
			};
		}

		public Builder key (SecretKey sk) {
			sk_ = sk;
			return this;
		}
		
		/** Equivalent with key(new SecretKeySpec(keyBytes, '<the transformation>')). */
		public Builder key (byte[] bk) {
			bk_ = bk;
			return this;
		}
		
		/** Derives the key from the supplied arguments (password, length, salt, iterations). */
		public Builder key (char[] password, int length, byte[] salt, int iterations) throws NoSuchAlgorithmException, InvalidKeySpecException {
			bk_ = Crypt.keyForPassword(password, salt, iterations, length);
			return this;
		}
		
		/** Sets the Props associated with the encryption key. */
		public Builder eniKey (Props eniKeyProps) {
			eniKeyProps_ = eniKeyProps;
			return this;
		}
		
		/** Sets the transformation used to create the Ciphers. */
		public Builder transformation (String transformation) {			
			transformation_ = transformation;
			return this;
		}
		
		public Builder rawCipherPool () {
			rawCipherPool_ = true;
			return this;
		}
		
		/** 
		 * Sets the file extension applied to any 'masked' target File, which means that the same extension is/has to be removed
		 * when 'unmasking' the original File.
		 */
		public Builder fileExtension (String fileExtension) {
			fileExtension_ = fileExtension;
			return this;
		}
		
		public CryptFormat build () {		
			if (sk_ == null) {
				if (bk_ == null) throw new IllegalStateException("Unable to create CryptFormat instance: missing key.");
				// The algorithm name is the text before the first '/', as in Crypt.createCipher;
				// sk_ takes precedence when both sk_ and bk_ are set.
				String algorithm = transformation_.indexOf('/') > 0 ? transformation_.substring(0, transformation_.indexOf('/')) : transformation_;
				sk_ = new SecretKeySpec(bk_, algorithm);
			}
			// SecretKeySpec keeps its own copy of the bytes, so zeroing bk_ here does not affect
			// the key, but the caller's array passed to key(byte[]) ends up all zeros.
			if (bk_ != null) Arrays.fill(bk_, (byte) 0);
			bk_ = null;
			Strategy strategy;
			if (rawCipherPool_) {
				Pool<Cipher> pool = null;
				// The lock on Builder.class guards lazy creation of the map and every read and
				// write of it, because builders on any thread share it. Pools are keyed by the
				// exact transformation string, so differently spelled transformations get separate
				// pools.
				synchronized (Builder.class) {
					if (rawCipherPools_ == null) {
						rawCipherPools_ = new HashMap<String, Pool<Cipher>>();
					} else {
						pool = rawCipherPools_.get(transformation_);
					}
					if (pool == null) {
						rawCipherPools_.put(transformation_, pool = createCipherPool(poolElementManagerFor(transformation_)));
					}
				}
				strategy = new RawCipherStrategy(pool, sk_);
			} else {
				// For input, we need Ciphers in decrypt mode with the key,
				// for output we need Ciphers in encrypt mode with the key...
				strategy = new ReadyCipherStrategy(createCipherPool(poolElementManagerFor(Cipher.ENCRYPT_MODE, sk_, transformation_)), createCipherPool(poolElementManagerFor(Cipher.DECRYPT_MODE, sk_, transformation_)));
			}
			// Clearing sk_ means a second build on this Builder throws IllegalStateException
			// unless a key is set again.
			sk_ = null;
			// Falls back to an empty Props; if building it throws, the IOException is ignored and
			// null is passed on.
			if (eniKeyProps_ == null) {
				try {
					eniKeyProps_ = Props.builder().build(); 
				} catch (IOException e) { /* ignored */ }
			}
			return new CryptFormat(strategy, transformation_, fileExtension_, eniKeyProps_);
		}
	}
	
	public static Builder builder () {
		return new Builder();
	}
	
	public String getTransformation () {
		return transformation_;
	}
	
	/** 
	 * @return The Props associated with the encryption key.
	 */
	public Props getEniKeyProps () {
		return eniKeyProps_;
	}

	/**
	 * Returns true only for an IOException whose cause is a BadPaddingException, which is how a
	 * padding failure surfaces when decrypting with the wrong key.
	 */
	@Override
	protected boolean warrantsRetryWithVariant (Exception e) {
		return e instanceof IOException && e.getCause() instanceof BadPaddingException;
	}
	
	/**
	 * Equality is identity, so two formats built from the same settings are never equal.
	 */
	@Override
	public boolean equals (Object other) {
		return other == this;
	}
	
	@Override
	public String toString () {
		return "CryptFormat - transformation=" + transformation_ + " strategy=" + strategy_;
	}
}
