package net.quaratix.util.security;

import java.io.Serializable;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Represents a password, stored encrypted. No accessors - use <code>equals(Password)</code> to compare with another retrieved password. 
 * <PRE>
 *      byte[] b... = MessageDigest md = MessageDigest.getInstance ("SHA");
 *      byte[] encodedPassword = md.digest (b);
 * </PRE>
 *
 */
public class Password implements Serializable
{
  private static Log log_ = LogFactory.getLog (Password.class);
  private byte[] encrypted_;
  public static final long serialVersionUID = 1L;

  /**
   * Encrypt <code>password</code> using internal SHA algo. Cleartext remains in <code>password</code> which could by reflection be viewed... Stays encrypted in memory. Use for storage and simple compare. 
   * Generates an internal 128 bit AES encryption key, so compare another password with another constructor. 
   * @param password 
   */
  public Password(String password)
  {
    try
     {
        // "SHA" names SHA-1 in the standard providers, giving a 20-byte digest.
        MessageDigest md = MessageDigest.getInstance ("SHA");

        // Uses the platform default charset, so the same text can encode differently, and compare
        // unequal, on another platform.
        byte[] sbytes = password.getBytes();
        // Scramble with 128 bit key derived from the password itself
        Cipher cipher = Crypt.createEncryptor("AES/CBC/PKCS5Padding", sbytes);
        sbytes = Crypt.apply (sbytes, cipher);
        
        // Apply SHA
        encrypted_ = md.digest (sbytes);
        
     }
     catch (Exception e)
     {
       // After a failure encrypted_ stays null. equals with such an argument returns false, and
       // hashCode throws NullPointerException.
       log_.error ("Failed to encrypt password.", e);
     }
    
  }
  
  public boolean equals(Object o)
  {
    if (! (o instanceof Password))
      return false;
    Password pw = (Password)o;
    if (pw.encrypted_ == null)
      return false;
    return Arrays.equals (this.encrypted_, pw.encrypted_);
  }
  
  public int hashCode()
  {
    // Sum of the signed bytes: equal digests give equal sums, as equals requires.
    int c = 0;
    for (byte b : encrypted_)
      c += b;
    return c;
  }
  
}
