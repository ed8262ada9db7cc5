/*
 * Stand-in for JBoss EJB3's org.jboss.ejb3.mdb.ProducerObject (that jar is not served): only the members the
 * project calls. Every producer proxy of the JBoss host stand-in (standin.jboss.JBossHost) implements it.
 */
package org.jboss.ejb3.mdb;

/**
 * Implemented by the proxy of a @Producer interface.
 */
public interface ProducerObject {

    /**
     * @return the manager of the producer's connection
     */
    ProducerManager getProducerManager();
}
