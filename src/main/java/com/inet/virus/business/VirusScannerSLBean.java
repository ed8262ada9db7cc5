package com.inet.virus.business;

import com.inet.base.ejb.exception.EJBException;
import com.inet.base.logging.INetLogger;
import com.inet.search.business.IndexerQueueType;
import com.inet.virus.core.VirusException;
import com.inet.virus.core.VirusScanner;
import com.inet.virus.core.VirusScannerFactory;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.ejb.ActivationConfigProperty;

import org.jboss.annotation.JndiInject;
import org.jboss.annotation.ejb.Consumer;

/**
 * Consumer bean that processes the virus scanner queue messages: it scans the content with the scanner of the
 * VirusScannerFactory and reports the verdict through VirusScannerMetadataSL.
 */
@Consumer(
    activationConfig = {
        @ActivationConfigProperty(propertyName = "destinationType",
            propertyValue = IndexerQueueType.QUEUE_TYPE),
        @ActivationConfigProperty(propertyName = "destination",
            propertyValue = IndexerQueueType.QUEUE_VIRUS_SCANNER)
    }
)
public class VirusScannerSLBean implements VirusScannerSL
{
    private final static INetLogger logger = INetLogger.getLogger(VirusScannerSLBean.class);

    /**
     * Status reported when the scanner found no virus.
     */
    public static final int STATUS_CLEAN = 0;

    /**
     * Status reported when the scanner found a virus; the description names it.
     */
    public static final int STATUS_INFECTED = 1;

    /**
     * Status reported when the content could not be scanned; the description tells why.
     */
    public static final int STATUS_ERROR = -1;

    /**
     * The clamd verdict line ends with this when no virus was found.
     */
    private static final String REPLY_OK = " OK";

    /**
     * The clamd verdict line ends with this when a virus was found.
     */
    private static final String REPLY_FOUND = " FOUND";

    private VirusScannerMetadataSL metadata;

    /**
     * JBoss internal.
     * 
     * @param metadata the {@link VirusScannerMetadataSL} that records the verdicts
     */
    @JndiInject(jndiName = "VirusScannerMetadataSLBean/local")
    public void setMetadata(VirusScannerMetadataSL metadata)
    {
        this.metadata = metadata;
    }

    /**
     * @see VirusScannerSL#scan(String, InputStream)
     */
    public void scan(String uid, InputStream input)
    {
        // The factory is created on first use. The scanner is null when the default settings
        // failed to load or named no provider.
        VirusScanner scanner = VirusScannerFactory.getInstance().getScanner();
        if (scanner == null)
        {
            // The settings could not be loaded (see VirusScannerFactory).
            report(uid, STATUS_ERROR, "No virus scanner is configured");
            return;
        }
        try
        {
            // The reply is classified by its ending in report(String, String).
            report(uid, scanner.performScan(input));
        }
        catch (VirusException ex)
        {
            report(uid, STATUS_ERROR, ex.getMessage());
        }
    }

    /**
     * @see VirusScannerSL#scan(String, byte[])
     */
    public void scan(String uid, byte[] content)
    {
        // A null content throws NullPointerException when the stream is built.
        scan(uid, new ByteArrayInputStream(content));
    }

    /**
     * Reports the verdict line of the scanner, e.g. "stream: OK" or "stream: Eicar-Test-Signature FOUND".
     */
    private void report(String uid, String reply)
    {
        // The endings include the leading space, so "stream: OK" matches but "stream:OK" does not.
        // A null reply throws NullPointerException.
        if (reply.endsWith(REPLY_OK))
        {
            report(uid, STATUS_CLEAN, reply);
        }
        else if (reply.endsWith(REPLY_FOUND))
        {
            report(uid, STATUS_INFECTED, reply);
        }
        else
        {
            // clamd answers e.g. "stream: Size limit exceeded ERROR".
            report(uid, STATUS_ERROR, reply);
        }
    }

    // The status is one of STATUS_CLEAN, STATUS_INFECTED or STATUS_ERROR.
    private void report(String uid, int status, String description)
    {
        try
        {
            metadata.updateMessage(uid, status, description);
        }
        catch (EJBException ex)
        {
            // The message counts as consumed, so the verdict is lost and only logged.
            logger.error("Could not report the scan of " + uid + ": " + status + " " + description, ex);
        }
    }

}
