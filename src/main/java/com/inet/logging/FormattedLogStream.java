package com.inet.logging;

import com.inet.annotations.InternalApi;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.annotation.Nonnull;

/**
 * Writes the logging events formatted to the log stream, by default the console.
 */
@InternalApi
public class FormattedLogStream implements LoggingAppender
{

    private PrintStream stream;

    private boolean     closed;

    private TraceCounter counter;

    /**
     * {@inheritDoc}
     */
    @Override
    public void append( @Nonnull LoggingEvent event )
    {
        // Formatting runs outside the lock, so threads only wait for each other while writing.
        String line = format( event );
        synchronized( this ) {
            if( !closed ) {
                PrintStream out = getLogStream();
                out.println( line );
                out.flush();
            }
        }
    }

    /**
     * Format an event as one entry of the log: time, level, logger, source and log id, then the message or the stack
     * trace of a Throwable.
     *
     * @param event the event
     * @return the entry
     */
    @Nonnull
    static String format( @Nonnull LoggingEvent event )
    {
        StringBuilder builder = new StringBuilder();
        // The time is taken when the entry is formatted. SimpleDateFormat is not thread-safe, so
        // each call creates its own.
        builder.append( '[' ).append( new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss.SSS" ).format( new Date() ) ).append( "] " );
        builder.append( event.getLevel() ).append( ' ' ).append( event.getLoggerName() );
        if( event.getSourceDescription() != null ) {
            builder.append( " [" ).append( event.getSourceDescription() ).append( ']' );
        }
        if( event.getLogID() != null ) {
            builder.append( " (" ).append( event.getLogID() ).append( ')' );
        }
        builder.append( ": " );
        Object message = event.getMessage();
        if( message instanceof Throwable ) {
            StringWriter trace = new StringWriter();
            ((Throwable)message).printStackTrace( new PrintWriter( trace ) );
            builder.append( trace.toString().trim() );
        } else {
            // A null message is written as "null".
            builder.append( message );
        }
        return builder.toString();
    }

    /**
     * Use the specific stream for the log output and the system out and err messages.
     *
     * @param stream the stream to write the messages
     */
    public void setLogStream( PrintStream stream )
    {
        synchronized( this ) {
            this.stream = stream;
            // Setting a stream also resumes writing after closeStream.
            closed = false;
        }
    }

    /**
     * Get the stream of the log output.
     *
     * @return the stream
     */
    public PrintStream getLogStream()
    {
        // The field is read once into a local, so a concurrent setLogStream cannot change the
        // value between the check and the return. Without a stream, System.out is used.
        PrintStream out = stream;
        return out != null ? out : System.out;
    }

    /**
     * Set the counter that adds CPU and memory traces to the header data.
     *
     * @param counter the counter
     */
    public void setTraceCounter( TraceCounter counter )
    {
        this.counter = counter;
    }

    /**
     * Close the log stream. Nothing is written after this call.
     */
    public void closeStream()
    {
        synchronized( this ) {
            closed = true;
            // Without a stream set, System.out is only flushed and stays open.
            PrintStream out = getLogStream();
            out.flush();
            // the console stays open for the rest of the process
            if( out != System.out && out != System.err ) {
                out.close();
            }
        }
    }
}
