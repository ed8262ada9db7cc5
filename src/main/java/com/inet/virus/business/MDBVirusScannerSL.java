package com.inet.virus.business;

import com.inet.base.ejb.exception.EJBException;

import java.io.InputStream;

import javax.ejb.Local;

/**
 * Local business view for scanning content tied to an operation id; both overloads can fail with
 * EJBException.
 */
@Local
public interface MDBVirusScannerSL
{
    /**
     * Execute the virus scanning of the data
     * 
     * @param id the operation ID
     * @throws EJBException 
     */
    public void scan(String id, InputStream input) throws EJBException;
    
    /**
     * Execute the virus scanning of the data
     * 
     * @param id the operation ID
     * @throws EJBException 
     */
    public void scan(String id, byte[] content) throws EJBException;
    
}
