package net.quaratix.util.security;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Internal helper class with crypto routines. 
 * 
 */
abstract class Crypt
{
  /**
   * Return byte[] akin to key of desired length. Shorter input is repeated, longer input is folded into the key by XOR.
   * @param input Input bytes. Must be non-null and not empty.
   * @param length Desired length of key. Must be 1 or more. 
   * @return Key bytes.
   * @throws IllegalArgumentException If <code>input</code> is null or zero length, or <code>length</code> is below 1.
   */
  static byte[] getBytesForKey(byte[] input, int length)
  {
          if (input == null || input.length == 0  || length < 1)
            throw new IllegalArgumentException("Incorrect arguments for key.");
          byte[] target  = new byte[length];
    
          // Fills the key cyclically from input. For input {a,b} and length 5 this gives
          // {a,b,a,b,a}.
          int i = 0;
          for (int p = 0; p < length; p++)
          {
            if (i == input.length)
              i = 0;
            target[p] = input[i];
            i++;
          }
          
          // i equals length only when input is at least as long as the key. Any surplus bytes are
          // then XORed in, wrapping over target. For 5 input bytes and length 3,
          // target[0]^=input[3] and target[1]^=input[4]. Equal lengths copy unchanged.
          if (i == length)
          {

            int p = 0;
            while (i < input.length)
            {
              if (p == target.length)
                p = 0;
              target[p] ^= input[i];
              p++;
              i++;
            }
          }
          return target;
  }
  
  /**
   * Inspects and parses <code>java.version</code> system property.
   * @return Integer array with version numbers. Always length 2. (Major, minor - disregards update etc.)
   */
  static int[] getJavaVersion()
  {
    String ver = System.getProperty("java.version"); //NOI18N
    if (ver == null)
      return new int[] {1, 2};
    // "1.8.0_202" gives {1, 8}, and "17.0.2" gives {17, 0}.
    String[] parts = ver.split("\\.");
    int[] version = new int[2];
    version[0] = Integer.parseInt(parts[0]);
    // Versions such as "21" carry no minor part
    version[1] = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
    return version;
  }
  
  /**
   * @param algorithm Algorithm name.
   * @return Key length respecting supplied algorithm. On unknown 'algorithm' returns 16 bytes.
   */
  static int keyLengthFor(String algorithm)
  {
    getJavaVersion();
    
    // Lengths in bytes: 16 is a 128-bit AES key, 8 a DES key, and 24 the three DES keys of DESede.
    if ("AES".equals (algorithm))
      return 16;
    else if ("DES".equals (algorithm))
      return 8;
    else if ("DESede".equals (algorithm))
      return 24;
    else
      return 16;
  }
  
  /**
   * Return SecretKeySpec for selected algorithm.
   * @param bytes byte[].
   * @param algorithm Algorithm name.
   * @return Key.
   */
  static SecretKey createSecretKey(byte[] bytes, String algorithm)
  {
    return new SecretKeySpec(Crypt.getBytesForKey(bytes, Crypt.keyLengthFor(algorithm)), algorithm);
  }
  
  /**
   * Creates and initiates a cipher.
   * @param transformation Algorithm and padding. Pass as "AES/CBC/PKCS5Padding", for instance.
   * @param key byte[] with bytes.
   * @param opmode One of Cipher.ENCRYPT_MODE, DECRYPT_MODE, etc.
   * @return Cipher.
   */
  private static Cipher createCipher(String transformation, byte[] key, int opmode) throws InvalidKeyException, InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchPaddingException
  {
    // Runs first, so an unsupported transformation fails before any key bytes are derived.
    Cipher cipher = Cipher.getInstance(transformation);
    // The part before the first '/' names the key algorithm, so "AES/CBC/PKCS5Padding" gives
    // "AES". With no '/', or one at index 0, the whole string is used.
    String algorithm = transformation.indexOf('/') > 0? transformation.substring(0, transformation.indexOf('/')): transformation;
    SecretKey sk = new SecretKeySpec(Crypt.getBytesForKey(key, Crypt.keyLengthFor(algorithm)), algorithm);
    // The IV is a zero-filled array of the cipher's block size, so the output depends only on key
    // and data.
    cipher.init(opmode, sk, new IvParameterSpec(new byte[cipher.getBlockSize()]));
    return cipher;
  }
  
  /**
   * Creates cipher with given parameters.
   * @param transformation Algorithm and padding. Pass as "AES/CBC/PKCS5Padding", for instance.
   * @param key byte[] with bytes.
   * @return Cipher ready to work.
   */
  static Cipher createEncryptor(String transformation, byte[] key) throws InvalidKeyException, InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchPaddingException
  {
    return createCipher(transformation, key, Cipher.ENCRYPT_MODE);
  }
  
  /**
   * Applies the cipher on data.
   * @param data byte[]. 
   * @param cipher Cipher.
   * @return byte[] before and after with padding added/removed.
   */
  static byte[] apply(byte[] data, Cipher cipher) throws IllegalBlockSizeException, BadPaddingException
  {
    // doFinal returns the cipher to its initialised state, so the same cipher can be applied
    // again.
    return cipher.doFinal(data);
  }  
}
