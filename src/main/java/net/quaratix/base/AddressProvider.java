package net.quaratix.base;

import net.quaratix.exception.QuaraTixAddressProvisionException;
import net.quaratix.util.Pair;

/**
 *
 * Defines the interface for address providers used for retrieving addresses of remote object servers.
 *
 */
public interface AddressProvider
{
    
    /**
     * Gets the address of a remote object server as a host/port pair.
     * @return the address of a remote object server
     * @throws QuaraTixAddressProvisionException if an exception occurs while acquiring the address. 
     */
    public Pair<String, Integer> getAddress() throws QuaraTixAddressProvisionException;

    
    /**
     * Passes host and port of a failed server.
     * @throws QuaraTixAddressProvisionException if an exception occurs while acquiring the address. 
     */
    public Pair<String, Integer> getAddress(final String host, final int port) throws QuaraTixAddressProvisionException;    
    
    
}
