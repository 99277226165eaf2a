/*
 * Seals Serializable objects with AES/CBC/PKCS5Padding under a key derived from the caller's bytes
 * or string. The constructor builds the shared cipher and key, seal re-initialises that cipher for
 * each object, and unseal decrypts with the key alone.
 */
package net.quaratix.util.security;

import java.io.IOException;
import java.io.Serializable;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SealedObject;
import javax.crypto.SecretKey;

/**
 * Allows sealing of Serializables with AES/CBC/PKCS5Padding. Crypto keys are internally derived from input keys.
 * <PRE>
 *      Sealer sealer = new Sealer ("some key");
 *      Serializable st = new StringBuffer ("hej");
 *      SealedObject sot = sealer.seal (st);
 *      Object uot = sealer.unseal (sot);
 * </PRE>
 *
 */
public class Sealer implements Serializable
{
  private static final long serialVersionUID = 1L;
  private SecretKey sk_;
  private Cipher cipher_;

  public Sealer(byte[] keyBytes) throws InvalidKeyException, InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchPaddingException
  {
    super();
    String transformation = "AES/CBC/PKCS5Padding";
    cipher_ = Cipher.getInstance(transformation);
    // Takes the algorithm before the first slash, so "AES/CBC/PKCS5Padding" gives "AES".
    String algorithm = transformation.indexOf('/') > 0? transformation.substring(0, transformation.indexOf('/')): transformation;
    // AES needs 16 key bytes: a 5-byte input repeats to fill them, while a 20-byte input fills 16
    // and XORs its last 4 into positions 0 to 3.
    sk_ = Crypt.createSecretKey (keyBytes, algorithm);
    cipher_.init(Cipher.ENCRYPT_MODE, sk_);
  }
 
  public Sealer(String key) throws InvalidKeyException, InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchPaddingException
  {
    // getBytes uses the platform default charset, so non-ASCII keys may give different key bytes
    // on other platforms.
    this (key.getBytes());
  }
  
  public synchronized SealedObject seal (Serializable o) throws IOException, IllegalBlockSizeException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException
  {
    // Re-initialises the shared cipher before each seal.
    cipher_.init(Cipher.ENCRYPT_MODE, sk_);
    return new SealedObject(o, cipher_);
  }
  
  public Object unseal (SealedObject so) throws ClassNotFoundException, IOException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException
  {
    // getObject reads the cipher parameters stored in the SealedObject, so no decrypting cipher is
    // kept.
    return so.getObject(sk_);
  }
}
