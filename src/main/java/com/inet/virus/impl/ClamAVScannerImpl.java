/*
 * Scans content with a clamd server using its STREAM command over two TCP connections. performScan
 * opens a protocol socket to the configured host and port, sends STREAM, and takes the data port
 * from the second word of the one-line reply. requestScan then connects a second socket to that
 * port on the same host, copies all content into it, closes it, and reads the verdict line from
 * the protocol socket. The other overloads all end in performScan(InputStream), whose finally
 * block closes both sockets. Sockets and data port are instance fields shared between these steps,
 * so openProtocolChannel must run before requestScan.
 */
package com.inet.virus.impl;

import com.inet.base.logging.INetLogger;
import com.inet.base.service.IOService;
import com.inet.virus.core.VirusException;
import com.inet.virus.core.VirusScanner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;

import org.apache.commons.io.IOUtils;

public class ClamAVScannerImpl implements VirusScanner
{
    private final static INetLogger logger = INetLogger.getLogger(ClamAVScannerImpl.class);

    /**
     * Request line written to the protocol socket; openProtocolChannel parses the data port from
     * the line the server sends back.
     */
    private static final byte[] INIT_COMMAND =
    {
     'S','T','R','E','A','M',
     '\n' };
    
    /**
     * The timeout for connections in seconds.
     */
    private int connectionTimeout = 90;

    private String clamdHost;
    private int clamdPort;
    
    /**
     * Set during each scan, closed by closeChannels and cleared only by reset; dataPort holds -1
     * until the first reply has been parsed.
     */
    private Socket protocolSocket = null;
    private Socket dataSocket = null;
    private int dataPort = -1;

    /**
     * Sets the virus-server host.
     * 
     * @param host the host to set
     */
    public void setHost(String host)
    {
        this.clamdHost = host;
    }

    /**
     * Sets the virus-server port.
     * 
     * @param port the port to set
     */
    public void setPort(int port)
    {
        this.clamdPort = port;
    }

    /**
     * Sets the timeout value for the communication with the virus-server.
     * 
     * @param timeout the value to set
     */
    public void setTimeout(int timeout)
    {
        this.connectionTimeout = timeout;
    }

    /**
     * @see VirusScanner#performScan(InputStream)
     */
    public String performScan(InputStream input) throws VirusException
    {
        try
        {
            // This must come first, because requestScan needs the dataPort parsed here and reads
            // the verdict from protocolSocket.
            openProtocolChannel();

            return requestScan(input);
        }
        catch (VirusException ex)
        {
            logger.error("Could not perform scan engine, message: [" + ex.getMessage() + "]", ex);
            throw ex;
        }
        finally
        {
            // Runs on success and on failure alike; a failure inside openProtocolChannel still
            // leaves protocolSocket assigned, so it is closed here as well.
            closeChannels();
        }
    }

    /**
     * @see VirusScanner#performScan(byte[])
     */
    public String performScan(byte[] content) throws VirusException
    {
        // An empty array sends no bytes, and the data socket is closed straight after connecting.
        return performScan(new ByteArrayInputStream(content));
    }

    /**
     * @see VirusScanner#performScan(String)
     */
    public String performScan(String path) throws VirusException
    {
        return performScan(new File(path));
    }

    /**
     * @see VirusScanner#performScan(File)
     */
    public String performScan(File file) throws VirusException
    {
        // Reads the file through IOService.readToBytes and scans the resulting array.
        return performScan(IOService.readToBytes(file));
    }

    /**
     * Each socket is closed separately, so a failure on the first still lets the second close;
     * close errors are logged as warnings and never thrown.
     */
    private void closeChannels()
    {
        if (this.protocolSocket != null)
        {
            try
            {
                this.protocolSocket.close();
            }
            catch (IOException ex)
            {
                logger.warning("Could not close the socket, message: [" + ex.getMessage() + "]", ex);
            }
        }
        
        if (this.dataSocket != null)
        {
            try
            {
                this.dataSocket.close();
            }
            catch (IOException ex)
            {
                logger.warning("Could not close data socket, message: [" + ex.getMessage() + "]", ex);
            }
        }
    }
    
    /**
     * Returns the verdict line that the server writes on the protocol socket, without its newline;
     * reply bytes 'a', 'b', '\n' return "ab".
     */
    private String requestScan(InputStream data) throws VirusException
    {
        byte[] content = new byte[1];
        String response = "";
        
        // Same host as the protocol socket, but the port parsed in openProtocolChannel.
        dataSocket = new Socket();        
        InetSocketAddress socketAddress = new InetSocketAddress(clamdHost, dataPort);
        
        try
        {
            // connectionTimeout is in seconds, so the default 90 becomes a 90000 ms read timeout.
            dataSocket.setSoTimeout(connectionTimeout * 1000);
        }
        catch (SocketException ex)
        {
            throw new VirusException("Could not set timeout parameter to dataSocket", ex);
        }
        
        // Connect to the data channel and write the data to it
        try
        {
            dataSocket.connect(socketAddress);
            IOUtils.copy(data, dataSocket.getOutputStream());
            // Closing the data socket ends the content sent to the server, and only then is the
            // verdict read; the caller's stream is closed here too.
            dataSocket.close();
            data.close();
        }
        catch (IOException ex)
        {
            throw new VirusException("Error while initializing clamd data channel", ex);
        }
            
        // Reads one byte at a time until a newline; each read blocks at most the socket timeout,
        // and a SocketTimeoutException arrives through the IOException catch.
        while (true)
        {
            try
            {
                // A negative count means the server closed the connection before ending the line.
                if (protocolSocket.getInputStream().read(content) < 0)
                {
                    throw new VirusException("Connection closed while waiting for clamd response");
                }
            }
            catch (IOException ex)
            {
                throw new VirusException("Error while waiting for clamd response", ex);
            }

            if (content[0] == '\n')
            {
                if (logger.isDebugEnabled())
                {
                    logger.debug("Response message: [" + response + "].");
                }
            
                return response;
            }

            // Each byte is decoded on its own with the platform charset, so only single-byte text
            // comes through intact.
            response += new String(content);
        }        
    }
    
    /**
     * Connects to the configured host and port, sends STREAM and parses the data port from the
     * reply line, leaving protocolSocket open for requestScan.
     */
    private void openProtocolChannel() throws VirusException
    {
        String response = "";

        protocolSocket = new Socket();
        InetSocketAddress socketAddress = new InetSocketAddress(clamdHost, clamdPort);
        
        try
        {
            protocolSocket.setSoTimeout(connectionTimeout * 1000);
        }
        catch (SocketException ex)
        {
            throw new VirusException("Could not set timeout parameter to configurationSocket", ex);
        }
        
        try
        {
            protocolSocket.connect(socketAddress);
            protocolSocket.getOutputStream().write(INIT_COMMAND);
            
            byte[] content = new byte[1];

            while (true)
            {
                if (protocolSocket.getInputStream().read(content) < 0)
                {
                    throw new VirusException("Connection closed while requesting protocol channel");
                }
                if (content[0] == '\n')
                {
                    if (logger.isDebugEnabled())
                    {
                        logger.debug("Channel request response: " + response);
                    }
                    
                    if (response.contains(" "))
                    {
                        // The second space-separated word is the port: "A 1234" gives 1234, and
                        // with more words only the second is used; a non-numeric word raises
                        // NumberFormatException, handled below.
                        dataPort = Integer.parseInt(response.split(" ")[1]);
                    }
                    else
                    {
                        throw new VirusException("Could not find data port, server's response is " + response);
                    }
                    
                    break;
                }
    
                response += new String(content);
            }
        }
        catch (NumberFormatException ex)
        {
            // The exception thrown here carries the reply text but not the original cause, which
            // is only logged.
            logger.error("Could not connect to server, message: [" + ex.getMessage() + "]", ex);
            throw new VirusException("Could not understaind the server port to connect to in response: " + response);
        }
        catch (IOException ex)
        {
            logger.error("Could not scan the data, message: [" + ex.getMessage() + "]", ex);
            throw new VirusException("Error while requesting protocol channel", ex);
        }
    }

    /**
     * Clears the socket references and the data port without closing anything; closeChannels is
     * what closes the sockets.
     */
    public void reset()
    {
        this.protocolSocket = null;
        this.dataSocket = null;
        this.dataPort = -1;
    }
    
}
