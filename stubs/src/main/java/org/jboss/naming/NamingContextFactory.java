/*
 * Stand-in for JBoss's naming client class org.jboss.naming.NamingContextFactory (jnp-client), the superclass of the
 * login context factory org.jboss.security.jndi.JndiLoginInitialContextFactory (jbosssx-client) that the grid node
 * asks for when a principal is set. Like the real one it is the JNP factory under another name: it serves, through
 * the org.jnp.interfaces.NamingContextFactory stand-in, the names that the JBoss host stand-in bound.
 */
package org.jboss.naming;

/**
 * Creates contexts over the names bound in this process.
 */
public class NamingContextFactory extends org.jnp.interfaces.NamingContextFactory {
}
