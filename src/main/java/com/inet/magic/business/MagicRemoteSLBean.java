package com.inet.magic.business;

import com.inet.base.ejb.exception.EJBException;
import com.inet.magic.odf.ConfigurationException;
import com.inet.magic.odf.ProcessingException;
import com.inet.magic.odf.connection.OpenOfficeConnection;
import com.inet.magic.odf.connection.OpenOfficeException;
import com.inet.magic.odf.connection.PipeOpenOfficeConnection;
import com.inet.magic.odf.core.DocumentFormat;
import com.inet.magic.odt2html.ODFTransform;
import com.sun.star.beans.PropertyValue;
import com.sun.star.frame.XStorable;
import com.sun.star.lang.XComponent;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.util.XCloseable;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Date;

import javax.ejb.Stateless;

/**
 * The Class MagicRemoteSLBean. Transforms documents into HTML: an ODF document straight through {@link ODFTransform},
 * a document of another format after the OpenOffice or LibreOffice server has converted it to ODF over a
 * {@link PipeOpenOfficeConnection}.
 */
@Stateless
public class MagicRemoteSLBean implements MagicRemoteSL {
	
	/** The system property that names the pipe of the office server; the default is {@link PipeOpenOfficeConnection#DEFAULT_PIPE_NAME}. */
	public static final String PIPE_NAME_PROPERTY = "magic.pipe.name";
	
	/**
	 * {@inheritDoc}
	 */
	public void transform(OutputStream destination, byte[] source) throws EJBException {
		// The single-argument form treats the source as ODT, so it never goes through the office
		// server.
		transform(destination, source, DocumentFormat.ODT);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void transform(OutputStream destination, byte[] source, DocumentFormat format) throws EJBException {
		// The transform time is the time of the call; the stylesheet gets it as its now parameter.
		transform(destination, source, format, new Date());
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void transform(OutputStream destination, byte[] source, DocumentFormat format, Date now) throws EJBException {
		try {
			// Only formats that are not ODF need the office server. An ODF source is passed on
			// unchanged.
			byte[] document = format.isOpenDocument() ? source : toOpenDocument(source, format);
			new ODFTransform().transform(destination, document, now);
		} catch (ConfigurationException e) {
			throw new EJBException("The transform is not configured: " + e.getMessage(), e);
		} catch (ProcessingException e) {
			throw new EJBException("The " + format.getName() + " document could not be transformed: " + e.getMessage(), e);
		}
	}
	
	/**
	 * Has the office server convert a document to ODF, in its own format.
	 * 
	 * @param source the document
	 * @param format the format of the document
	 * @return the ODF document
	 * @throws ProcessingException if the server can not be reached or can not convert the document
	 */
	private byte[] toOpenDocument(byte[] source, DocumentFormat format) throws ProcessingException {
		// The pipe name is read on every conversion, so a changed system property applies to the
		// next call. Each conversion opens its own connection, and the finally block below
		// disconnects it.
		OpenOfficeConnection connection = new PipeOpenOfficeConnection(System.getProperty(PIPE_NAME_PROPERTY, PipeOpenOfficeConnection.DEFAULT_PIPE_NAME));
		File input = null;
		File output = null;
		try {
			connection.connect();
			// The temp file gets the extension of the format, because the office server uses the
			// extension to choose how to load the file.
			input = File.createTempFile("magic", "." + format.getExtension());
			output = File.createTempFile("magic", ".odf");
			Files.write(input.toPath(), source);
			String inputUrl = connection.getFileContentProvider().getFileURLFromSystemPath("", input.getAbsolutePath());
			String outputUrl = connection.getFileContentProvider().getFileURLFromSystemPath("", output.getAbsolutePath());
			// "_blank" loads the document into a new frame, and Hidden keeps the server from
			// showing a window for it.
			XComponent document = connection.getDesktop().loadComponentFromURL(inputUrl, "_blank", 0, properties("Hidden", Boolean.TRUE));
			if (document == null) {
				throw new ProcessingException("The office server could not load the " + format.getName() + " document");
			}
			try {
				// Stored without a filter name, the document is written in its own (ODF) format.
				UnoRuntime.queryInterface(XStorable.class, document).storeToURL(outputUrl, properties("Overwrite", Boolean.TRUE));
			} finally {
				// The document is released even when storing fails. A document without XCloseable
				// is disposed instead.
				XCloseable closeable = UnoRuntime.queryInterface(XCloseable.class, document);
				if (closeable != null) {
					closeable.close(true);
				} else {
					document.dispose();
				}
			}
			// The output is read here, before the finally block deletes the temp file.
			return Files.readAllBytes(output.toPath());
		} catch (ProcessingException e) {
			// A ProcessingException thrown above passes on as is and is not wrapped again with the
			// generic message.
			throw e;
		} catch (IOException | OpenOfficeException | com.sun.star.uno.RuntimeException e) {
			throw new ProcessingException("The office server could not convert the document: " + e.getMessage(), e);
		} catch (com.sun.star.uno.Exception e) {
			throw new ProcessingException("The office server could not convert the document: " + e.getMessage(), e);
		} finally {
			// The connection and both temp files are released on every path, including a failed
			// connect. The result of delete is not checked.
			connection.disconnect();
			if (input != null) {
				input.delete();
			}
			if (output != null) {
				output.delete();
			}
		}
	}
	
	/**
	 * A property list of one property.
	 * 
	 * @param name the name
	 * @param value the value
	 * @return the property list
	 */
	private static PropertyValue[] properties(String name, Object value) {
		PropertyValue property = new PropertyValue();
		property.Name = name;
		property.Value = value;
		return new PropertyValue[] { property };
	}
	
}
