/*
 * Stand-in for GridGain 2.x org.gridgain.grid.GridFactory (GridGain 2.x is not served by any registry): it starts the
 * grid of this process, with its local node only (no discovery of other nodes), and runs tasks in this process: the
 * task's resources are injected, it maps its jobs over the nodes, each job is given its resources and executed, and
 * the task reduces the results. The local node's CPU load is that of this process, sampled at most once a second
 * (GridGain updates the metrics every few seconds). Its user attribute "grid.node.strategy"
 * is the bean that GridGain's Spring configuration would declare: an instance of the class named by the system
 * property "grid.node.strategy" (default com.inet.grid.node.job.GridDataStrategy), whose properties are set from
 * the system properties "grid.node.strategy.<property>" (for example grid.node.strategy.saveDisabled=true).
 */
package org.gridgain.grid;

import java.io.Serializable;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.gridgain.grid.logger.GridLogger;
import org.gridgain.grid.resources.GridInstanceResource;
import org.gridgain.grid.resources.GridLoggerResource;

/**
 * Starts and stops the grid of this process.
 */
public class GridFactory {

    /**
     * The name of the node attribute, and of the settings, of the data strategy.
     */
    public static final String STRATEGY = "grid.node.strategy";

    private static LocalGrid grid;

    /**
     * Starts the grid.
     *
     * @return the grid
     * @throws GridException if the grid is already started or its node attribute can not be made
     */
    public static synchronized Grid start() throws GridException {
        if( grid != null ) {
            throw new GridException( "The grid is already started", null );
        }
        grid = new LocalGrid( strategy() );
        return grid;
    }

    /**
     * @return the started grid
     * @throws IllegalStateException if the grid is not started
     */
    public static synchronized Grid getGrid() {
        if( grid == null ) {
            throw new IllegalStateException( "The grid is not started" );
        }
        return grid;
    }

    /**
     * Stops the grid.
     *
     * @param cancel whether running jobs are cancelled; tasks run in the caller's thread here
     * @return true if the grid was started
     */
    public static synchronized boolean stop( boolean cancel ) {
        boolean started = grid != null;
        grid = null;
        return started;
    }

    /**
     * The strategy bean made from the settings.
     */
    private static Serializable strategy() throws GridException {
        try {
            Object bean = Class.forName( System.getProperty( STRATEGY, "com.inet.grid.node.job.GridDataStrategy" ) ).getDeclaredConstructor().newInstance();
            for( Method setter : bean.getClass().getMethods() ) {
                if( setter.getName().startsWith( "set" ) && setter.getParameterCount() == 1 ) {
                    String property = Character.toLowerCase( setter.getName().charAt( 3 ) ) + setter.getName().substring( 4 );
                    String value = System.getProperty( STRATEGY + "." + property );
                    if( value != null ) {
                        setter.invoke( bean, setter.getParameterTypes()[0] == boolean.class ? (Object)Boolean.valueOf( value ) : value );
                    }
                }
            }
            return (Serializable)bean;
        } catch( ReflectiveOperationException | ClassCastException e ) {
            throw new GridException( "The node attribute " + STRATEGY + " can not be made", e );
        }
    }

    /**
     * The grid with its local node.
     */
    private static class LocalGrid implements Grid {

        private final GridNode node;

        private final com.sun.management.OperatingSystemMXBean os = (com.sun.management.OperatingSystemMXBean)ManagementFactory.getOperatingSystemMXBean();

        private double cpuLoad;

        private long sampled;

        LocalGrid( Serializable strategy ) {
            Map<String, Serializable> attributes = new HashMap<>();
            attributes.put( STRATEGY, strategy );
            UUID id = UUID.randomUUID();
            // the first sample has no interval before it
            os.getProcessCpuLoad();
            sampled = System.currentTimeMillis();
            GridNodeMetrics metrics = this::getCurrentCpuLoad;
            node = new GridNode() {
                @Override
                public UUID getId() {
                    return id;
                }

                @Override
                @SuppressWarnings( "unchecked" )
                public <T extends Serializable> T getAttribute( String name ) {
                    return (T)attributes.get( name );
                }

                @Override
                public GridNodeMetrics getMetrics() {
                    return metrics;
                }
            };
        }

        private synchronized double getCurrentCpuLoad() {
            long now = System.currentTimeMillis();
            if( now - sampled >= 1000 ) {
                cpuLoad = Math.max( 0, os.getProcessCpuLoad() );
                sampled = now;
            }
            return cpuLoad;
        }

        @Override
        public GridNode getLocalNode() {
            return node;
        }

        @Override
        public GridNode getNode( UUID nodeId ) {
            // Only the local node is known, so any other id gives null.
            return node.getId().equals( nodeId ) ? node : null;
        }

        /**
         * GridGain runs a task asynchronously. Here map, the jobs and reduce all finish in the
         * caller's thread before execute returns, and failures show only through get().
         */
        @Override
        public <T, R> GridTaskFuture<R> execute( GridTask<T, R> task, T arg ) {
            try {
                inject( task );
                List<GridJobResult> results = new ArrayList<>();
                for( Map.Entry<? extends GridJob, GridNode> job : task.map( new ArrayList<>( List.of( node ) ), arg ).entrySet() ) {
                    if( job.getValue() != node ) {
                        throw new GridException( "A job is mapped to a node that is not in the grid: " + job.getValue(), null );
                    }
                    inject( job.getKey() );
                    Serializable data = job.getKey().execute();
                    results.add( new GridJobResult() {
                        @Override
                        @SuppressWarnings( "unchecked" )
                        public <D> D getData() {
                            return (D)data;
                        }

                        @Override
                        public GridNode getNode() {
                            return node;
                        }
                    } );
                }
                R result = task.reduce( results );
                return () -> result;
            } catch( GridException e ) {
                return () -> {
                    throw e;
                };
            } catch( RuntimeException e ) {
                return () -> {
                    throw new GridException( "The task " + task.getClass().getName() + " failed", e );
                };
            }
        }

        /**
         * Gives the annotated fields of a task or job the grid and the logger.
         */
        private void inject( Object target ) throws GridException {
            // Only fields are set here, while GridGain also injects through annotated setter
            // methods.
            for( Class<?> type = target.getClass(); type != null; type = type.getSuperclass() ) {
                for( Field field : type.getDeclaredFields() ) {
                    Object value = null;
                    if( field.isAnnotationPresent( GridInstanceResource.class ) ) {
                        value = this;
                    } else if( field.isAnnotationPresent( GridLoggerResource.class ) ) {
                        // This is a log4j logger for the target's class that serves only error,
                        // not the grid's configured logger as in GridGain.
                        Logger logger = Logger.getLogger( target.getClass() );
                        value = (GridLogger)( msg, e ) -> logger.error( msg, e );
                    }
                    if( value != null ) {
                        try {
                            field.setAccessible( true );
                            field.set( target, value );
                        } catch( IllegalAccessException e ) {
                            throw new GridException( "The resource " + field + " can not be set", e );
                        }
                    }
                }
            }
        }
    }
}
