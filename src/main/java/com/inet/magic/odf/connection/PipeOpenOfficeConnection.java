package com.inet.magic.odf.connection;

/**
 * The Class PipeOpenOfficeConnection.
 * <p>
 * Connection to the OpenOffice or LibreOffice server over a pipe.
 */
public class PipeOpenOfficeConnection extends AbstractOpenOfficeConnection {
	
	/** The Constant DEFAULT_PIPE_NAME. */
	public static final String DEFAULT_PIPE_NAME = "iwebos-magic";
	
	/**
	 * Instantiates a new pipe open office connection.
	 */
	public PipeOpenOfficeConnection() {
		// The default gives the connection string "pipe,name=iwebos-magic". The office process
		// must listen on a pipe with that same name.
		this(DEFAULT_PIPE_NAME);
	}
	
	/**
	 * Instantiates a new pipe open office connection.
	 * 
	 * @param pipeName the pipe name
	 */
	public PipeOpenOfficeConnection(String pipeName) {
		// setting the connection string
		super("pipe,name=" + pipeName);
	}
}
