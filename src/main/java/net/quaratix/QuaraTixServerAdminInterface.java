package net.quaratix;

import net.quaratix.base.ObjectServerAdminInterface;
import net.quaratix.exception.QuaraTixException;

/**
 *
 * Defines the administrative interface of the remote object server of QuaraTix.
 * The remote object server is the processing unit for the remote objects.
 *
 * @see ObjectServerAdminInterface
 */
public interface QuaraTixServerAdminInterface extends ObjectServerAdminInterface
{

        
    /**
     * Adds a subject with a specified subject id. If subject IDs are not required, simply use <code>null</code>.
     * If subject IDs are required, they will be auto-generated if the subject ID is set to <code>null</code>. Do not
     * use subject IDs if there is only a single subject implementation or if subject IDs are somehow meaninful.
     * @param subject the subject to add
     * @param subjectID the subject ID that should be used to identify the subject. If subject IDs are not required, simply use <code>null</code>.
     * @param interfaces the interfaces under which the subject should be registered. Must not be empty.
     * @throws IllegalArgumentException if no interfaces have been specified or if the subject already exists or if one of the interfaces is not implemented
     * by <code>subject</code>
     * @return the subject ID of the added subject
     * @see ObjectServerAdminInterface
     */
    public String addSubject(final Object subject, final String subjectID, Class<?> ... interfaces) throws QuaraTixException;    


    /**
     * Adds a subject with an automatically generated subject ID.
     * @param subject the subject to add
     * @param interfaces the interfaces under which the subject should be registered. Must not be empty.
     * @throws IllegalArgumentException if no interfaces have been specified or if the subject already exists or if one of the interfaces is not implemented
     * by <code>subject</code>
     * @return the subject ID of the added subject
     * @see ObjectServerAdminInterface
     */
    public String addSubject(final Object subject, Class<?> ... interfaces) throws QuaraTixException;    

    
    /**
     * Adds a subject with an automatically generated subject ID.
     * @param subject the subject to add
     * @throws IllegalArgumentException if the subject already exists
     * @return the subject ID of the added subject
     * @see ObjectServerAdminInterface
     */
    public String addSubject(final Object subject) throws QuaraTixException;    


    /**
     * Replaces or adds a subject with a specified subject id. Note that if subject IDs are required this method should always
     * be called with explicit subject IDs, which must be managed by the caller themself. Otherwise a new subject might be added
     * instead of replacing an existing one (because existing ones are replaced based on the subject ID). If subject IDs are not required, always pass <code>null</code>
     * instead of a subject ID.
     * @param subject the subject to add
     * @param subjectID the subject ID that was (or will be) used to identify the subject. If subject IDs are not required, simply use <code>null</code>.
     * @param interfaces the interfaces under which the subject should be registered. Must not be empty.
     * @throws IllegalArgumentException if no interfaces have been specified or if one of the interfaces is not implemented
     * by <code>subject</code>
     * @see #addSubject(Object, String, Class...)
     * @see ObjectServerAdminInterface
     */
    public void replaceSubject(final Object subject, final String subjectID, Class<?> ... interfaces) throws QuaraTixException;    

    
    
    
    /**
     * Gets a subject with a specific subject ID which implements a specified interface.
     * @param subjectID the subject ID of the subject to get
     * @param interfac the interface the subject should implement
     * @return an instance of the remote object or <code>null</code> if no remote object with that interface and subject ID exists.
     * @see ObjectServerAdminInterface
     */
	public Object getSubject(final String subjectID, final Class<?> interfac);

	
	/**
     * Gets a remote object for a specified interface. If there are multiple
     * subjects for the interface an arbitrary one will be picked. Use this method
     * especially when no subject IDs are required and only single subject implementations
     * exist. 
     * @param interfac the interface the subject should implement
     * @return an instance of the subject or <code>null</code> if no subject with that interface
     * exists.
     * @see ObjectServerAdminInterface
     */
	public Object getSubject(final Class<?> interfac);

	
	/**
	 * Removes a subject with specified subject ID and interface.
	 * @param subjectID the subject ID of the subject to remove
	 * @param interfac the interface the subject must implement
	 * @return <code>true</code> if the subject could be removed - false otherwise.
	 * @see ObjectServerAdminInterface
	 */
	public boolean removeSubject(final String subjectID, final Class<?> interfac);

	
	/**
	 * Removes all subject implementations which implement a specified interface
     * @param interfac the interface to remove
	 * @return <code>true</code> if some subjects could be removed - false otherwise.
	 * @see ObjectServerAdminInterface
	 */
	public boolean removeSubjects(final Class<?> interfac);

		
	/**
	 * Removes all subjects known to the remote object server.
	 * @return <code>true</code> if some subjects could be removed - false otherwise.
	 * @see ObjectServerAdminInterface
	 */
	public boolean removeSubjects();
	        

	

	
    /**
     * Adds user password entries to the remote object server. Note that only those who know the appropriate password 
     * can use the remote objects of the server. Passwords can also be be added or removed at
     * any time by the server. Adding multiple passwords at once is equivalent to adding them one-by-one.
     * @throws IllegalArgumentException if empty or <code>null</code> passwords were passed to this method
     * @see ObjectServerAdminInterface
     */
    public void addUserPassword(final String ... passwords);
    

    /**
     * Remove a password entry from the remote object server.
     * @param password the password to remove. It must equal the 
     * password that has been added to the server previously.
     * @return <code>true</code> if the password could be removed <code>false</code> otherwise.
     * @see ObjectServerAdminInterface
     */
    public boolean removeUserPassword(final String password);


    
    /**
     * Removes all user passwords from the server.
     * @see ObjectServerAdminInterface
     */
    public void removeUserPasswords();


    
    
    
    
    /**
     * Adds administrative password entries to the server. Note that only those who know the appropriate password 
     * can use the methods of this administrative interface successfully. Passwords can also be be added or removed at
     * any time by the server. Adding multiple passwords at once is equivalent to adding them one-by-one.
     * @throws IllegalArgumentException if empty or <code>null</code> passwords were passed to this method
     * @see ObjectServerAdminInterface
     */
    public void addAdminPassword(final String... passwords);
    

    /**
     * Remove an administrative password entry from the server.
     * @param password the password to remove. It must equal the 
     * password that has been added to the server previously.
     * @return <code>true</code> if the password could be removed <code>false</code> otherwise.
     * @see ObjectServerAdminInterface
     */
    public boolean removeAdminPassword(final String password);


    
    /**
     * Removes all administrative passwords from the server.
     * @see ObjectServerAdminInterface
     */
    public void removeAdminPasswords();
    
        
    
    
    /**
     * Checks the availability of the remote object server by pinging it.
     * @return <code>true</code> if the server could be pinged successfully - otherwise <code>false</code>
     * @see ObjectServerAdminInterface
     */
    public boolean ping();

}
