/*
 * Checked exception that the virus scanner classes use to report failures, with constructors for a
 * message, a wrapped cause, both, or neither.
 */
package com.inet.virus.core;

/**
 * Main exception thrown by virus engine methods
 */
public class VirusException extends Exception
{

    private static final long serialVersionUID = 7035459404285903157L;

    public VirusException()
    {
        super();
    }

    public VirusException(String message)
    {
        super(message);
    }

    public VirusException(Throwable ex)
    {
        super(ex);
    }
    
    public VirusException(String message, Throwable ex)
    {
        super(message, ex);
    }

}
