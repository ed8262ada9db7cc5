package com.inet.virus.business;

import java.io.InputStream;

import javax.ejb.Local;

import org.jboss.annotation.ejb.Producer;

/**
 * Local producer interface; unlike MDBVirusScannerSL its scan methods declare no checked
 * exception.
 */
@Local
@Producer
public interface VirusScannerSL
{
    /**
     * Execute the virus scanning of the data
     * 
     * @param uid the operation UID
     */
    public void scan(String uid, InputStream input);
    
    /**
     * Execute the virus scanning of the data
     * 
     * @param uid the operation UID
     */
    public void scan(String uid, byte[] content);
    
}
