package com.inet.notification;

import com.inet.id.GUID;
import com.inet.logging.LogManager;
import com.inet.thread.SessionLocal;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Timers for notifications.
 *
 */
public class NotificationTimer {

    private ConcurrentHashMap<GUID, NotificationGenerator> timedGenerators = new ConcurrentHashMap<>();
    private Timer timer;
    /**
     * Concurrent maps, touched by the scheduling thread and by unregister callers.
     */
    private ConcurrentHashMap<GUID, StartTask<?>> startTasks = new ConcurrentHashMap<>();
    private ConcurrentHashMap<GUID, EndTask<?>> endTasks = new ConcurrentHashMap<>();
    
    /**
     * Create a new timer manager for notifications.
     */
    public NotificationTimer() {
        // Daemon timer, so it does not keep the JVM alive.
        timer = new Timer( "NotificationTimer", true );
    }
    
    /**
     * Schedule a {@link TimedGenerator} for the next period.
     * 
     * @param generator the TimedGenerator 
     */
    <T extends NotificationGenerator & TimedGenerator> void scheduleTimedGenerator( T generator ) {
        timedGenerators.put( generator.getId(), generator );
        long now = System.currentTimeMillis();
        Times nextTimes = generator.getNextTimes();
        // Periods that have already ended are not scheduled. A start time in the past makes the
        // timer run the task immediately.
        if (nextTimes != null && nextTimes.getEndTime() > now) {
            // The period key "start-end" (for example "1000-2000") changes every period, which
            // makes the cache drop users evaluated in the previous period.
            generator.setTimedPeriodKey( nextTimes.getStartTime() + "-" + nextTimes.getEndTime() );
            timer.schedule( new StartTask<>( this, generator, nextTimes.getEndTime() ), new Date( nextTimes.getStartTime() ) );
        }
    }

    /**
     * Cancel the scheduled tasks of a timed generator.
     * 
     * @param generatorId id of generator
     */
    public synchronized void unregisterTimedGenerator( GUID generatorId ) {
        StartTask<?> st = startTasks.remove( generatorId );
        if (st != null) {
            st.cancel();
        }
        EndTask<?> et = endTasks.remove( generatorId );
        if (et != null) {
            et.cancel();
        }
        timedGenerators.remove( generatorId );
    }
    
    /**
     * A Task that starts the generator
     * 
     * @param <T> the generator, inherits TimedGenerator
     */
    private static class StartTask<T extends NotificationGenerator & TimedGenerator> extends TimerTask {

        private NotificationTimer owner;
        private T generator;
        private long endTime;
        
        /**
         * Create a task that running the given generator.
         * 
         * @param owner owner of the task that manages it
         * @param generator generator to start/run
         * @param endTime time when the task should end
         */
        public StartTask( NotificationTimer owner, T generator, long endTime ) {
            this.owner = owner;
            this.generator = generator;
            this.endTime = endTime;

            // The constructor registers the task so unregisterTimedGenerator can cancel it before
            // it runs.
            owner.startTasks.put( generator.getId(), this );
        }
        
        @Override
        public void run() {
            try { 
                synchronized( owner ) {
                    // unregistered while this task was starting
                    if( owner.timedGenerators.get( generator.getId() ) != generator ) {
                        return;
                    }
                    // Removed before the run, so an unregister after this point only cancels the end task.
                    owner.startTasks.remove( generator.getId() );

                    NotificationManager.getInstance().runGenerator( generator );

                    // schedule the end of the generator
                    owner.timer.schedule( new EndTask<>( owner, generator ), new Date( endTime ) );
                }
            } catch( Throwable t ) {
                LogManager.getApplicationLogger().error( t );
            } finally {
                // Clears session bindings of the timer thread after every run.
                SessionLocal.allRemoveThreadFromSession();
            }
        }
    };
    
    /**
     * A Task that ends the generator at the end time.
     * 
     * @param <T> the generator
     */
    private static class EndTask<T extends NotificationGenerator & TimedGenerator> extends TimerTask {

        private NotificationTimer owner;
        private T generator;

        /**
         * Create a task to end the period of the generator.
         * 
         * @param owner owner of the task
         * @param generator the period generator
         */
        public EndTask( NotificationTimer owner, T generator ) {
            this.owner = owner;
            this.generator = generator;
            owner.endTasks.put( generator.getId(), this );            
        }
        
        @Override
        public void run() {
            try {
                synchronized( owner ) {
                    owner.endTasks.remove( generator.getId() );

                    // Removing the generator also clears its evaluated cache before the next period is
                    // scheduled.
                    NotificationManager.getInstance().removeGenerator( generator.getId() );

                    // schedule the next period, if there is one and the generator is still registered
                    Times nextTimes = generator.getNextTimes();
                    // Uses >= here but > in scheduleTimedGenerator, so a period ending exactly now is
                    // still scheduled.
                    if (nextTimes != null && nextTimes.getEndTime() >= System.currentTimeMillis() && owner.timedGenerators.get( generator.getId() ) == generator) {
                        generator.setTimedPeriodKey( nextTimes.getStartTime() + "-" + nextTimes.getEndTime() );
                        owner.timer.schedule( new StartTask<>( owner, generator, nextTimes.getEndTime() ), new Date( nextTimes.getStartTime() ) );
                    }
                }
            } catch( Throwable t ) {
                LogManager.getApplicationLogger().error( t );
            } finally {
                SessionLocal.allRemoveThreadFromSession();
            }
        }
        
    }

}
