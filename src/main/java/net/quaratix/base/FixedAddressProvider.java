/*
 * Always supplies the single host and port given at construction. getAddress() wraps them in a new
 * pair on each call. The overload that receives a failed server's host and port returns null, so
 * it never names another server.
 */
package net.quaratix.base;

import net.quaratix.exception.QuaraTixAddressProvisionException;
import net.quaratix.util.Pair;

/**
 * A fixed address provider.
 *
 */
public class FixedAddressProvider implements AddressProvider
{
    private final String host_;
    private final int port_;
    
    public FixedAddressProvider(final String host, final int port) 
    {
        host_ = host;
        port_ = port;
    }
    
    
    @Override
    public Pair<String, Integer> getAddress() throws QuaraTixAddressProvisionException
    {        
        return new Pair<String, Integer>(host_, port_);
    }


    @Override
    public Pair<String, Integer> getAddress(String host, int port) throws QuaraTixAddressProvisionException {
        return null;
    }
    
    
}
