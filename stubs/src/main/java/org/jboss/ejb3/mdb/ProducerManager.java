/*
 * Stand-in for JBoss EJB3's org.jboss.ejb3.mdb.ProducerManager (that jar is not served): only the members the
 * project calls. The JBoss host stand-in (standin.jboss.JBossHost) implements it for each @Producer it deploys.
 */
package org.jboss.ejb3.mdb;

import javax.jms.JMSException;

/**
 * Controls the connection of a producer to its queue.
 */
public interface ProducerManager {

    /**
     * Opens the connection; calls on the producer are sent to the queue.
     *
     * @throws JMSException if the connection can not be opened
     */
    void connect() throws JMSException;

    /**
     * Closes the connection.
     *
     * @throws JMSException if the connection can not be closed
     */
    void close() throws JMSException;
}
