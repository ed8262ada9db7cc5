package com.inet.virus.configure;

import java.io.Serializable;

/**
 * The virus-scanner settings: the scanner entry of META-INF/virus-scanner-provider.xml, filled by the
 * VirusDigester.
 * 
 * @see VirusDigester
 */
public class VirusConfiguration implements Serializable
{

    /**
     * Version for serializable.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The name of the scanner.
     */
    private String name;

    /**
     * The class of the scanner, an implementation of VirusScanner.
     */
    private String provider;

    /**
     * The host of the virus-server.
     */
    private String host;

    /**
     * The port of the virus-server.
     */
    private String port;

    /**
     * The timeout in seconds for the communication with the virus-server.
     */
    private String timeout;

    /**
     * @return the name
     */
    public String getName()
    {
        return name;
    }

    /**
     * @param name the name to set
     */
    public void setName(String name)
    {
        this.name = name;
    }

    /**
     * @return the provider
     */
    public String getProvider()
    {
        // VirusScannerEngine loads this class by name and creates it only when the value is
        // non-blank.
        return provider;
    }

    /**
     * @param provider the provider to set
     */
    public void setProvider(String provider)
    {
        this.provider = provider;
    }

    /**
     * @return the host
     */
    public String getHost()
    {
        // This is passed to the scanner as is, even when null or blank.
        return host;
    }

    /**
     * @param host the host to set
     */
    public void setHost(String host)
    {
        this.host = host;
    }

    /**
     * @return the port
     */
    public String getPort()
    {
        // This is kept as text. The engine parses it with Integer.parseInt only when non-blank, so
        // "3310" works and "abc" or " 3310" throws NumberFormatException.
        return port;
    }

    /**
     * @param port the port to set
     */
    public void setPort(String port)
    {
        this.port = port;
    }

    /**
     * @return the timeout
     */
    public String getTimeout()
    {
        // This is parsed like the port: it must be plain digits with no surrounding blanks.
        return timeout;
    }

    /**
     * @param timeout the timeout to set
     */
    public void setTimeout(String timeout)
    {
        this.timeout = timeout;
    }

}
