package net.quaratix;

import java.util.List;

import net.quaratix.base.ObjectServerUserInterface;

/**
 *
 * Defines the user interface for the remote object server of QuaraTix. The remote object server is the processing
 * unit for the remote objects.
 *
 */
public interface QuaraTixServerUserInterface extends ObjectServerUserInterface
{

    
	/**
     * Checks whether remote objects for an interface exist.
     * @param interfac the interface to check
     * @return <code>true</code> iff subject implementations of that interface exist.
     */
    public boolean existsSubject(final Class<?> interfac);
    

    /**
     * Checks whether a remote object exists (when specifying the subject ID).
     * @param subjectID the subject ID of the subject. Any subject ID will be accepted when <code>null</code> is passed.
     * @param interfac the interface to check.
     * @return <code>true</code> iff the subject exists and is implementing
     * the specified interface. 
     */
    public boolean existsSubject(final String subjectID, final Class<?> interfac);

    
    /**
     * Gets a list of subject IDs of subjects implementing a specific interface. Note that subject IDs
     * are stored the same for all interfaces implemented by a subject.
     * @param interfac the interface the subject to get implements
     * @return a list of subject IDs - empty if the subject does not exist
     */
    public List<String> getSubjectIDs(final Class<?> interfac);	

    
    /**
     * Gets the ID of the first subject which implements a specific interface. This method is similar
     * to <code>getSubjectIDs(Class<?> interfac)</code>. However, it is
     * a <b>lot</b> easier to use when it is known a-priori that there is at most a single subject implementation.
     * @param interfac the implementing interface of the subject to get.
     * @return the subject ID of the first subject implementation found or <code>null</code> if there are multiple
     * subject implementations. 
     */
    public String getSubjectID(final Class<?> interfac);

    
    /**
     * Gets a list of the subject IDs of all subjects.
     * @return a list of subject IDs - empty if no subject exists
     */
    public List<String> getSubjectIDs();

    
    /**
     * Gets a list of interfaces for which subject implementations are registered.
     * @return the list of interfaces - empty if there no remote objects are
     * known to the remote object server.
     */
    public List<Class<?>> getSubjectInterfaces();
    
    
}
