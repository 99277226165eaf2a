package net.quaratix.base;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.NoSuchPaddingException;

 /**
  * Administrative view of an object server: client IP filtering, the encryption key and mode,
  * stopping, and I/O and worker thread settings.
  */
 public interface ObjectServerAdminInterface {
  /**
   * Method allowClientIP.
   * @param patterns String[], e.g. 192.168.2.*
   */
  void allowClientIP(String... patterns);

  /**
   * Method forbidClientIP.
   * @param patterns String[], e.g. 193.*
   */
  void forbidClientIP(String... patterns);

  /**
   * Sets key to use to decrypt and encrypt objects
   * @param key
   * @throws InvalidKeyException 
   * @throws InvalidAlgorithmParameterException 
   * @throws NoSuchAlgorithmException 
   * @throws NoSuchPaddingException 
   */
  void setEncryptionKey(String key) throws InvalidKeyException, InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchPaddingException;
  
  /**
   * Setting this to true (default) will ensure that only encrypted messages are
   * decrypted (if decryption is possible because encryption key is installed) 
   * and encrypted (if encryption is possible because the encryption key is 
   * installed). In both cases, the message will explicitly sent by the client, 
   * or returned by the server. For encryption this means nothing - an unencrypted 
   * message will also get returned unencrypted.
   * @param value
   */
  void encryptAccordingToClient(boolean value);

  /**
   * Method stop.
   */
  void stop();

  /**
   * Should the server's I/O thread be a daemon thread (default) or not
   * @param value
   */
  void setDaemon(boolean value);

  /**
   * 
   * @return boolean
   */
  boolean isDaemon();

  /**
   * Sets how many worker threads will be used to handle client jobs.
   * Default is Runtime.getRuntime().availableProcessors() * 8.
   * @param n the number of threads. (Values below 1 select 8 workers.)
   */
  void setWorkerThreads(int n);

  /**
   * @param priority passed on to the server's I/O thread
   *    
   */
  void setPriority(int priority);

  /**
   * @return the priority of the server's I/O thread
   */
  int getPriority();

  /**
   * Redeclaring hashCode and toString here does not force implementations to write them, because
   * every class already inherits them from Object. The declarations only list them in this
   * interface's API.
   */
  int hashCode();

  /**
   * As with hashCode, this inherited Object method counts as already implemented.
   */
  String toString();

}
