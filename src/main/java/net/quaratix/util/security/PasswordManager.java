package net.quaratix.util.security;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 
 * Class manages passwords encrypted with AES and SHA. No accessors to passwords - there is only a <code>isValid(...)</code>. 
 *
 */
public class PasswordManager
{
  /**
   * Null while no password is defined. isValid relies on this to return the default.
   */
  private List<Password> passwords_;
  
  public PasswordManager()
  {
    
  }
  
  /**
   * Define new password. Stored in a list suitable for few objects.
   * @param word 
   */
  public synchronized void addPassword(String word)
  {
    if (passwords_ == null)
      passwords_ = new ArrayList<Password>();
    // Duplicates are allowed. remove drops only one copy, so the word stays valid until every copy
    // is removed.
    passwords_.add(new Password (word));
  }
  
  /**
   * @param pw The password to verify.
   * @param defolt If we should default if no password has ever been defined. Null password typically means first exec in session, parse no arguments. If not valid password then the 'null' password will be valid if no password should yet be defined. 
   * @return True if password is valid.
   */
  public synchronized boolean isValid(Password pw, boolean defolt)
  {
    // Checked before pw, so with no passwords defined even a null pw yields defolt.
    if (passwords_ == null)
      return defolt;
    if (pw == null)
      return false;
    for (Password pass : passwords_)
    {
      if (pass.equals (pw))
        return true;
    }
    return false;
  }
  
  /**
   * @param pw Password to remove - the first of any matches. Unnecessary to advance past the first...
   * @return True if found and removed.
   */
  public synchronized boolean remove(Password pw)
  {
    if (passwords_ == null || pw == null)
      return false;
    for (Iterator<Password> it = passwords_.iterator(); it.hasNext(); )
    {
      if (it.next().equals (pw))
      {
        it.remove ();
        // Going back to null makes isValid return defolt again once the last password is gone.
        if (passwords_.size() == 0)
          passwords_ = null;
        return true;
      }
    }
    return false;
  }
  
  /**
   * Remove password. Caution: the cleartext string stays in memory until collected. Use Password instead.
   * @param pw String with password.
   * @return True if password was found and removed.
   */
  public synchronized boolean remove(String pw)
  {
    return remove (new Password (pw));
  }
  
  /**
   * Removes all passwords.
   */
  public synchronized void removePasswords()
  {
    passwords_ = null;
  }
  
}
