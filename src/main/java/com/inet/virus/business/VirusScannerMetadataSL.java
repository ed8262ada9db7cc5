package com.inet.virus.business;

import com.inet.base.ejb.exception.EJBException;

import javax.ejb.Local;

/**
 * Local business view that records the outcome of a scan against a message id.
 */
@Local
public interface VirusScannerMetadataSL
{
    /**
     * Updates the message with the given status and description.
     * 
     * @param id the message id
     * @param status the status code to report
     * @param description the optional text to report 
     */
    public void updateMessage(String id, int status, String description) throws EJBException;
    
}
