/*
 * Stand-in for the JBoss 4.2 application server that hosts the search, virus-scan, document and grid
 * services (JBoss is not served by any registry).
 * It does the host's part and no more: it creates and starts the MBeans, creates the beans, fills their injected
 * setters (@Depends with an MBean, @JndiInject with a bound name), binds them under their JNDI names, "<bean>/local"
 * and, for a bean with a @Remote interface, also "<bean>/remote" (served by the
 * org.jnp.interfaces.NamingContextFactory stand-in) and hands the calls on a @Producer interface, through a queue
 * worked by one thread, to its @Consumer bean.
 */
package standin.jboss;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.ejb.Remote;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.jboss.annotation.JndiInject;
import org.jboss.annotation.ejb.Consumer;
import org.jboss.annotation.ejb.Depends;
import org.jboss.annotation.ejb.Producer;
import org.jboss.ejb3.mdb.ProducerManager;
import org.jboss.ejb3.mdb.ProducerObject;
import org.jboss.system.ServiceMBeanSupport;

/**
 * Deploys the MBeans and beans of the services in this process.
 */
public class JBossHost {

    /**
     * The MBeans: object name and class, started in this order.
     */
    private static final String[][] MBEANS = {
        { "inet:service=ServiceIndexer", "com.inet.magic.service.IndexerServiceManagement" },
    };

    /**
     * The beans, deployed in this order: a bean can be injected with what an earlier one bound.
     */
    private static final String[] BEANS = {
        "com.inet.search.business.IndexerSLBean",
        "com.inet.search.business.MDBIndexerSLBean",
        "com.inet.virus.business.VirusScannerMetadataSLBean",
        "com.inet.virus.business.VirusScannerSLBean",
        "com.inet.virus.business.MDBVirusScannerSLBean",
        "com.inet.magic.business.MagicRemoteSLBean",
        "com.inet.grid.business.MetaDataInfoSLBean",
        "com.inet.grid.upload.UploadFacadeSLBean",
        "com.inet.grid.business.GridFacadeSLBean",
    };

    /**
     * The MBeans that use beans (in JBoss they depend on them): object name and class, started in this order after
     * the beans are deployed.
     */
    private static final String[][] MBEANS_AFTER_BEANS = {
        { "inet:service=GridLoader", "com.inet.grid.core.NAGridJbossLoader" },
    };

    private final Map<String, ServiceMBeanSupport> mbeans = new LinkedHashMap<>();

    private final List<String> bound = new ArrayList<>();

    private final ExecutorService queue = Executors.newSingleThreadExecutor();

    private final Context jndi;

    private JBossHost() throws NamingException {
        jndi = new InitialContext();
    }

    /**
     * Starts the MBeans and deploys the beans.
     *
     * @return the running host
     * @throws Exception if a service can not be deployed
     */
    public static JBossHost start() throws Exception {
        JBossHost host = new JBossHost();
        host.start( MBEANS );
        for( String bean : BEANS ) {
            host.deploy( Class.forName( bean ) );
        }
        host.start( MBEANS_AFTER_BEANS );
        return host;
    }

    private void start( String[][] services ) throws Exception {
        for( String[] mbean : services ) {
            ServiceMBeanSupport service = (ServiceMBeanSupport)Class.forName( mbean[1] ).getDeclaredConstructor().newInstance();
            service.create();
            service.start();
            mbeans.put( mbean[0], service );
        }
    }

    /**
     * @param name the object name of the MBean
     * @return the MBean or null
     */
    public Object getMBean( String name ) {
        return mbeans.get( name );
    }

    /**
     * Waits until the queue has handed on every call made so far.
     *
     * @throws Exception if waiting is interrupted or the queue is stopped
     */
    public void drain() throws Exception {
        queue.submit( () -> null ).get( 60, TimeUnit.SECONDS );
    }

    /**
     * Stops the queue and the MBeans and unbinds the beans.
     *
     * @throws Exception if waiting for the queue is interrupted
     */
    public void stop() throws Exception {
        queue.shutdown();
        queue.awaitTermination( 60, TimeUnit.SECONDS );
        for( String name : bound ) {
            jndi.unbind( name );
        }
        // Services are stopped in the order they were started, whereas JBoss stops them in reverse
        // order.
        for( ServiceMBeanSupport service : mbeans.values() ) {
            service.stop();
            service.destroy();
        }
    }

    private void deploy( Class<?> type ) throws Exception {
        // No @PostConstruct method is called, and this one instance is bound as it is. JBoss calls
        // that method after injection and serves calls through a pooled proxy.
        Object bean = type.getDeclaredConstructor().newInstance();
        for( Method method : type.getMethods() ) {
            Depends depends = method.getAnnotation( Depends.class );
            if( depends != null ) {
                // Only the first named MBean is given, and null if it was not started here. JBoss
                // holds the deployment until that MBean is started.
                method.invoke( bean, mbeans.get( depends.value()[0] ) );
            }
            JndiInject inject = method.getAnnotation( JndiInject.class );
            if( inject != null ) {
                method.invoke( bean, jndi.lookup( inject.jndiName() ) );
            }
        }
        if( type.isAnnotationPresent( Consumer.class ) ) {
            for( Class<?> producer : type.getInterfaces() ) {
                if( producer.isAnnotationPresent( Producer.class ) ) {
                    bind( producer.getName(), producer( producer, bean ) );
                }
            }
        } else {
            // This is bound even when the bean has no local interface, which JBoss would not bind.
            bind( type.getSimpleName() + "/local", bean );
            for( Class<?> view : type.getInterfaces() ) {
                if( view.isAnnotationPresent( Remote.class ) ) {
                    bind( type.getSimpleName() + "/remote", bean );
                    break;
                }
            }
        }
    }

    private void bind( String name, Object object ) throws NamingException {
        jndi.bind( name, object );
        bound.add( name );
    }

    /**
     * A proxy of the producer interface whose calls are queued and then made on the consumer bean.
     */
    private Object producer( Class<?> type, Object consumer ) {
        ProducerManager manager = new ProducerManager() {
            @Override
            public void connect() {
            }

            @Override
            public void close() {
            }
        };
        return Proxy.newProxyInstance( type.getClassLoader(), new Class<?>[] { type, ProducerObject.class }, ( proxy, method, args ) -> {
            switch( method.getName() ) {
                case "getProducerManager":
                    return manager;
                case "toString":
                    return "Producer " + type.getName();
                case "hashCode":
                    return System.identityHashCode( proxy );
                case "equals":
                    return proxy == args[0];
                default:
                    queue.execute( () -> {
                        try {
                            method.invoke( consumer, args );
                        } catch( InvocationTargetException e ) {
                            e.getCause().printStackTrace();
                        } catch( IllegalAccessException e ) {
                            e.printStackTrace();
                        }
                    } );
                    return null;
            }
        } );
    }

    /**
     * Starts the host and keeps it running until the process is stopped.
     *
     * @param args not used
     * @throws Exception if a service can not be deployed
     */
    public static void main( String[] args ) throws Exception {
        JBossHost host = start();
        System.out.println( "JBoss host stand-in started: MBeans " + host.mbeans.keySet() + ", JNDI " + host.bound );
        Runtime.getRuntime().addShutdownHook( new Thread( () -> {
            try {
                host.stop();
            } catch( Exception e ) {
                e.printStackTrace();
            }
        } ) );
        Thread.currentThread().join();
    }
}
