/*
 * Stand-in for JBoss's JNP naming client org.jnp.interfaces.NamingContextFactory, under the class name the code
 * asks for. Instead of reaching a naming server at the provider URL it serves, in this process, the names that the
 * JBoss host stand-in (standin.jboss.JBossHost) bound; the provider URL is ignored. Only lookup, bind, rebind,
 * unbind, getEnvironment and close are served.
 */
package org.jnp.interfaces;

import java.lang.reflect.Proxy;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.Context;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameNotFoundException;
import javax.naming.OperationNotSupportedException;
import javax.naming.spi.InitialContextFactory;

/**
 * Creates contexts over the names bound in this process.
 */
public class NamingContextFactory implements InitialContextFactory {

    private static final Map<String, Object> NAMES = new ConcurrentHashMap<>();

    /**
     * {@inheritDoc}
     */
    @Override
    public Context getInitialContext( Hashtable<?, ?> environment ) {
        Hashtable<?, ?> env = environment == null ? new Hashtable<>() : (Hashtable<?, ?>)environment.clone();
        return (Context)Proxy.newProxyInstance( Context.class.getClassLoader(), new Class<?>[] { Context.class }, ( proxy, method, args ) -> {
            String name = args != null && args.length > 0 && args[0] != null ? args[0].toString() : null;
            switch( method.getName() ) {
                case "lookup":
                    // An empty name is looked up as a key and not found, whereas JNDI returns the
                    // context itself for it.
                    Object value = NAMES.get( name );
                    if( value == null ) {
                        throw new NameNotFoundException( name + " not bound" );
                    }
                    return value;
                case "bind":
                    if( NAMES.putIfAbsent( name, args[1] ) != null ) {
                        throw new NameAlreadyBoundException( name );
                    }
                    return null;
                case "rebind":
                    NAMES.put( name, args[1] );
                    return null;
                case "unbind":
                    NAMES.remove( name );
                    return null;
                case "getEnvironment":
                    return env;
                case "close":
                    return null;
                case "toString":
                    return "NamingContext" + NAMES.keySet();
                case "hashCode":
                    return System.identityHashCode( proxy );
                case "equals":
                    return proxy == args[0];
                default:
                    throw new OperationNotSupportedException( method.getName() );
            }
        } );
    }
}
