package com.inet.magic.odf.connection;

import com.sun.star.bridge.XBridge;
import com.sun.star.frame.XComponentLoader;
import com.sun.star.lang.XMultiComponentFactory;
import com.sun.star.ucb.XFileIdentifierConverter;
import com.sun.star.uno.XComponentContext;

import java.net.ConnectException;

/**
 * The Interface OpenOfficeConnection. The interface of the connection with the OpenOffice or LibreOffice for the conversion and 
 * processing of documents.
 *
 * @see <code>AbstractOpenOfficeConnection</code>
 */
public interface OpenOfficeConnection {
	
	
	/**
	 * Connect to the server <code>OOo</code>.
	 * 
	 * @throws ConnectException
	 *             the connect exception
	 */
	void connect() throws ConnectException;
	
	/**
	 * Disconnect from the server <code>OOo</code>.
	 */
	void disconnect();
		
	/**
	 * Whether connection is made or not.
	 * 
	 * @return 		<code>true</code> - if connection is made <br>
	 * 		<code>false</code> - if no connection
	 */
	boolean isConnected();
	
	/**
	 * Service load a <code>Desktop</code>
	 * @return the desktop component loader
	 */
	XComponentLoader getDesktop();
	
	/**
	 * Get the service contents provider
	 * 
	 * @return ContentProvider
	 */
	XFileIdentifierConverter getFileContentProvider();
	
	/**
	 * Get the bridge to exchange data between environments. <b>UNO</b>
	 * 
	 * @return Bridge
	 */
	XBridge getBridge();
	 
	/**
	 * Returns the lifecycle control and the managing component to build the objects C++ , Java , etc. ready and instantiate services. <b>UNO</b>
	 * 
	 * @return RemoteServiceManager
	 */
	XMultiComponentFactory getRemoteServiceManager();
 
	/**
	 * Returns the context components. All components that are executed, have their own context. It is used to pass parameters and settings
	 * instances of the services. <b>UNO</b> 
	 * 
	 * @return ComponentContext
	 */
	XComponentContext getComponentContext();
	
	
}
