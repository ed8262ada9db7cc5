/*
 * Forwards scan requests, an id with either a stream or a byte array, to the VirusScannerSL
 * consumer through its JBoss producer proxy, so each call leaves as a message on the virus scanner
 * queue rather than running the scan here. setLocal must run first: it stores the injected proxy
 * and takes its producer manager, which both scan methods share. Each scan connects the manager,
 * makes the call on the proxy, then closes the manager, and both need a transaction.
 */
package com.inet.virus.business;

import com.inet.base.ejb.exception.EJBException;

import java.io.InputStream;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.ejb.TransactionManagement;
import javax.ejb.TransactionManagementType;
import javax.jms.JMSException;

import org.jboss.annotation.JndiInject;
import org.jboss.ejb3.mdb.ProducerManager;
import org.jboss.ejb3.mdb.ProducerObject;

/**
 * Stateless bean that sends the virus scanner requests through the producer to the virus scanner queue.
 */
@TransactionManagement(TransactionManagementType.CONTAINER)
@TransactionAttribute(TransactionAttributeType.SUPPORTS)
@Stateless
public class MDBVirusScannerSLBean implements MDBVirusScannerSL
{

    /**
     * Producer manager of the virus scanner bean.
     */
    private ProducerManager localManager;

    /**
     * The virus scanner producer.
     */
    private VirusScannerSL scannerBean;

    /**
     * JBoss internal.
     * 
     * @param scanner the {@link VirusScannerSL} producer
     */
    @JndiInject(jndiName = "com.inet.virus.business.VirusScannerSL")
    public void setLocal(VirusScannerSL scanner)
    {
        // The injected object is cast to ProducerObject below, so it has to be a producer proxy or
        // setLocal fails with a ClassCastException.
        this.scannerBean = scanner;
        this.localManager = ((ProducerObject) scannerBean).getProducerManager();
    }

    /**
     * @see MDBVirusScannerSL#scan(String, InputStream)
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void scan(String id, InputStream input) throws EJBException
    {
        try
        {
            // The call on the proxy is sent through the manager's connection, so connect comes
            // before it and close after it.
            localManager.connect();
            scannerBean.scan(id, input);
            localManager.close();
        }
        catch (JMSException ex)
        {
            // The JMSException stays attached as the cause, so callers see why the send failed.
            throw new EJBException("Could not send data to the virus scanner", ex);
        }
    }

    /**
     * @see MDBVirusScannerSL#scan(String, byte[])
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void scan(String id, byte[] content) throws EJBException
    {
        try
        {
            // Same steps as the stream variant; only the payload handed to the proxy differs.
            localManager.connect();
            scannerBean.scan(id, content);
            localManager.close();
        }
        catch (JMSException ex)
        {
            throw new EJBException("Could not send data to the virus scanner", ex);
        }
    }

}
