package com.inet.virus.core;

import java.io.File;
import java.io.InputStream;

/**
 * The virus-scanner interface that all the providers should be implemented.
 * 
 */
public interface VirusScanner
{

    /**
     * Sets the virus-server host.
     * 
     * @param host the host to set
     */
    public void setHost(String host);
    
    /**
     * Sets the virus-server port.
     * 
     * @param port the port to set
     */
    public void setPort(int port);
    
    /**
     * Sets the timeout value for the communication with the virus-server.
     * 
     * @param timeout the value to set
     */
    public void setTimeout(int timeout);
    
    /**
     * Execute the scan using the content passed as a parameter.
     * 
     * @param input the content to scan
     * @return the scan result
     * @throws VirusException if some internal error occurs while scanning the content
     */
    public String performScan(InputStream input) throws VirusException;
    
    /**
     * Execute the scan using the content passed as a parameter.
     * 
     * @param content the content to scan
     * @return the scan result
     * @throws VirusException if some internal error occurs while scanning the content
     */
    public String performScan(byte[] content) throws VirusException;
    
    /**
     * Execute the scan using the path passed as a parameter.
     * 
     * @param path the path of the file to scan
     * @return the scan result
     * @throws VirusException if some internal error occurs while scanning the content
     */
    public String performScan(String path) throws VirusException;
    
    /**
     * Execute the scan using the file passed as a parameter.
     * 
     * @param file the file to scan
     * @return the scan result
     * @throws VirusException if some internal error occurs while scanning the content
     */
    public String performScan(File file) throws VirusException;
    
}
