package com.inet.virus.business;

import java.util.HashMap;
import java.util.Map;

import javax.ejb.Stateless;

/**
 * Stateless bean that keeps the latest scan status and description reported for each message id.
 */
@Stateless
public class VirusScannerMetadataSLBean implements VirusScannerMetadataSL
{

    /**
     * The latest status per message id; shared by all instances of the bean.
     */
    private static final Map<String, Integer> statuses = new HashMap<String, Integer>();

    /**
     * The latest description per message id; shared by all instances of the bean.
     */
    private static final Map<String, String> descriptions = new HashMap<String, String>();

    /**
     * @see VirusScannerMetadataSL#updateMessage(String, int, String)
     */
    public void updateMessage(String id, int status, String description)
    {
        // The lock of statuses guards both maps, so the two puts of one update are seen together.
        // The maps are static, so every bean instance sees them. A repeated id replaces the
        // earlier values.
        synchronized (statuses)
        {
            statuses.put(id, status);
            descriptions.put(id, description);
        }
    }

    /**
     * Gets the latest status reported for the message.
     * 
     * @param id the message id
     * @return the status, or null if nothing was reported for the message
     */
    public Integer getStatus(String id)
    {
        synchronized (statuses)
        {
            return statuses.get(id);
        }
    }

    /**
     * Gets the latest description reported for the message.
     * 
     * @param id the message id
     * @return the description, or null if none was reported for the message
     */
    public String getDescription(String id)
    {
        synchronized (statuses)
        {
            // This read takes the statuses lock, because that lock is the one updateMessage holds
            // while writing descriptions.
            return descriptions.get(id);
        }
    }

}
