package com.inet.magic.odf.connection;

import com.inet.base.logging.INetLogger;
import com.sun.star.beans.XPropertySet;
import com.sun.star.bridge.XBridge;
import com.sun.star.bridge.XBridgeFactory;
import com.sun.star.comp.helper.Bootstrap;
import com.sun.star.connection.NoConnectException;
import com.sun.star.connection.XConnection;
import com.sun.star.connection.XConnector;
import com.sun.star.frame.XComponentLoader;
import com.sun.star.lang.EventObject;
import com.sun.star.lang.XComponent;
import com.sun.star.lang.XEventListener;
import com.sun.star.lang.XMultiComponentFactory;
import com.sun.star.ucb.XFileIdentifierConverter;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.uno.XComponentContext;

import java.net.ConnectException;

/**
 * The Class AbstractOpenOfficeConnection. Connects over a <b>UNO</b> bridge to the OpenOffice or LibreOffice server
 * that accepts the connection string, e.g. <code>pipe,name=iwebos-magic</code> (after JODConverter 2.2.1).
 */
public abstract class AbstractOpenOfficeConnection implements OpenOfficeConnection, XEventListener {
	
	/** The logger. */
	private static INetLogger logger = INetLogger.getLogger(AbstractOpenOfficeConnection.class);
	
	/** The connection string. */
	private final String connectionString;
	
	/** The bridge component. */
	private XComponent bridgeComponent;
	
	/** The remote service manager. */
	private XMultiComponentFactory serviceManager;
	
	/** The remote component context. */
	private XComponentContext componentContext;
	
	/** The bridge. */
	private XBridge bridge;
	
	/** Whether connection is made. */
	private volatile boolean connected = false;
	
	/** Whether the bridge is disposed by {@link #disconnect()}. */
	private boolean expectingDisconnection = false;
	
	/**
	 * Instantiates a new open office connection.
	 * 
	 * @param connectionString the UNO connection string, e.g. <code>pipe,name=iwebos-magic</code>
	 */
	protected AbstractOpenOfficeConnection(String connectionString) {
		// The string is handed unchanged to the UNO connector on every connect.
		this.connectionString = connectionString;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public synchronized void connect() throws ConnectException {
		try {
			// A fresh local UNO context is created on each connect. It is used only to build the
			// connector and the bridge factory.
			XComponentContext localContext = Bootstrap.createInitialComponentContext(null);
			XMultiComponentFactory localServiceManager = localContext.getServiceManager();
			XConnector connector = UnoRuntime.queryInterface(XConnector.class,
				localServiceManager.createInstanceWithContext("com.sun.star.connection.Connector", localContext));
			XConnection connection = connector.connect(connectionString);
			XBridgeFactory bridgeFactory = UnoRuntime.queryInterface(XBridgeFactory.class,
				localServiceManager.createInstanceWithContext("com.sun.star.bridge.BridgeFactory", localContext));
			// The bridge has an empty name and uses the URP protocol. A null instance provider
			// means this side offers no objects to the server.
			bridge = bridgeFactory.createBridge("", "urp", connection, null);
			bridgeComponent = UnoRuntime.queryInterface(XComponent.class, bridge);
			// Registering this object as a listener makes disposing() run when the bridge goes
			// away, and that clears connected.
			bridgeComponent.addEventListener(this);
			serviceManager = UnoRuntime.queryInterface(XMultiComponentFactory.class,
				bridge.getInstance("StarOffice.ServiceManager"));
			XPropertySet properties = UnoRuntime.queryInterface(XPropertySet.class, serviceManager);
			componentContext = UnoRuntime.queryInterface(XComponentContext.class,
				properties.getPropertyValue("DefaultContext"));
			// This is set only after every step has succeeded. If any step fails, connected stays
			// false and getService tries again.
			connected = true;
			if (logger.isDebugEnabled()) {
				logger.debug("connected: " + connectionString);
			}
		} catch (NoConnectException e) {
			// The cause is not kept, because ConnectException takes only a message.
			throw new ConnectException("connection failed: " + connectionString + ": no office process accepts it");
		} catch (UnsatisfiedLinkError e) {
			// Pipe connections need the native jpipe library. Without it, the connect fails with
			// this error.
			throw new OpenOfficeException("connection failed: " + connectionString
				+ ": the UNO native library jpipe is not on the java.library.path", e);
		} catch (Exception e) {
			throw new OpenOfficeException("connection failed: " + connectionString, e);
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	public synchronized void disconnect() {
		if (bridgeComponent != null) {
			// The flag is set before dispose, which triggers disposing(), so the disconnection is
			// logged at debug level and not as an error.
			expectingDisconnection = true;
			bridgeComponent.dispose();
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	public boolean isConnected() {
		// The field is volatile, so it can be read without the lock.
		return connected;
	}
	
	/**
	 * The bridge is disposed: by {@link #disconnect()} or because the server went away.
	 * 
	 * @param event the event
	 */
	public void disposing(EventObject event) {
		connected = false;
		if (expectingDisconnection) {
			if (logger.isDebugEnabled()) {
				logger.debug("disconnected: " + connectionString);
			}
		} else {
			logger.error("disconnected unexpectedly: " + connectionString, null);
		}
		// The flag is reset so that a later loss of the server is reported as an error.
		expectingDisconnection = false;
	}
	
	/**
	 * Creates a service of the server, and connects again first if the connection is lost.
	 * 
	 * @param className the service name
	 * @return the service
	 */
	private Object getService(String className) {
		try {
			// A lost connection is made again on demand before the service is created.
			if (!connected) {
				connect();
			}
			return serviceManager.createInstanceWithContext(className, componentContext);
		} catch (Exception e) {
			throw new OpenOfficeException("could not obtain service: " + className, e);
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	public XComponentLoader getDesktop() {
		return UnoRuntime.queryInterface(XComponentLoader.class, getService("com.sun.star.frame.Desktop"));
	}
	
	/**
	 * {@inheritDoc}
	 */
	public XFileIdentifierConverter getFileContentProvider() {
		return UnoRuntime.queryInterface(XFileIdentifierConverter.class, getService("com.sun.star.ucb.FileContentProvider"));
	}
	
	/**
	 * {@inheritDoc}
	 */
	public XBridge getBridge() {
		// This is null before the first connect, and disconnect does not clear it.
		return bridge;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public XMultiComponentFactory getRemoteServiceManager() {
		// This is null before the first connect, and disconnect does not clear it.
		return serviceManager;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public XComponentContext getComponentContext() {
		return componentContext;
	}
	
}
