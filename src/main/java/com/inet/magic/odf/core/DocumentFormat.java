package com.inet.magic.odf.core;

import java.io.Serializable;

/**
 * The Class DocumentFormat. A format of documents: its name, its mime type and the file extension by which the
 * OpenOffice or LibreOffice server knows how to load it.
 */
public class DocumentFormat implements Serializable {
	
	/**
	 * A fixed serialVersionUID keeps serialized instances readable after compatible changes to the
	 * class.
	 */
	private static final long serialVersionUID = -6826453428254738373L;
	
	/** The mime types of the ODF formats start with this prefix. */
	private static final String ODF_MIME_TYPE = "application/vnd.oasis.opendocument.";
	
	/** The ODF text document. */
	public static final DocumentFormat ODT = new DocumentFormat("OpenDocument Text", ODF_MIME_TYPE + "text", "odt");
	
	/** The Microsoft Word 97-2003 document. */
	public static final DocumentFormat DOC = new DocumentFormat("Microsoft Word", "application/msword", "doc");
	
	/** The Rich Text Format document. */
	public static final DocumentFormat RTF = new DocumentFormat("Rich Text Format", "application/rtf", "rtf");
	
	/** The plain text document. */
	public static final DocumentFormat TXT = new DocumentFormat("Plain Text", "text/plain", "txt");
	
	/** The name. */
	private final String name;
	
	/** The mime type. */
	private final String mimeType;
	
	/** The file extension. */
	private final String extension;
	
	/**
	 * Instantiates a new document format.
	 * 
	 * @param name the name
	 * @param mimeType the mime type
	 * @param extension the file extension, without the dot
	 */
	public DocumentFormat(String name, String mimeType, String extension) {
		// No values are checked. The extension becomes a temp file suffix after a dot, so it must
		// not contain its own dot.
		this.name = name;
		this.mimeType = mimeType;
		this.extension = extension;
	}
	
	/**
	 * Gets the name.
	 * 
	 * @return the name
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * Gets the mime type.
	 * 
	 * @return the mime type
	 */
	public String getMimeType() {
		return mimeType;
	}
	
	/**
	 * Gets the file extension.
	 * 
	 * @return the file extension, without the dot
	 */
	public String getExtension() {
		return extension;
	}
	
	/**
	 * Whether the format is an ODF format, which the transform reads without conversion.
	 * 
	 * @return <code>true</code> - if the mime type is an ODF mime type
	 */
	public boolean isOpenDocument() {
		// Any OpenDocument mime type counts, whatever the extension, so the source is passed on
		// without conversion. A null mime type throws NullPointerException here.
		return mimeType.startsWith(ODF_MIME_TYPE);
	}
	
}
