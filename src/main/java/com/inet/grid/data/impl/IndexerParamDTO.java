package com.inet.grid.data.impl;

import com.inet.grid.data.DataFormat;
import com.inet.grid.data.IParameter;

import java.util.UUID;

/** <code>IndexerParamDTO</code>*/
public class IndexerParamDTO implements IParameter {

	/** 
	 * serialVersionUID 
	 */
	private static final long serialVersionUID = -1837400537411632265L;

	/**
	 * Node that holds the document; null lets the grid choose the best node.
	 */
	private UUID node;

	/**
	 * Identifier of the document whose header and content are indexed.
	 */
	private String uuid;

	/**
	 * Serialized header (metadata) of the document.
	 */
	private byte[] header;

	/**
	 * Content to index; null or empty to index the content stored under the uuid.
	 */
	private byte[] content;

	/**
	 * Key of the application whose index takes the document.
	 */
	private String application;

	/**
	 * Format of the content, which picks the text extractor.
	 */
	private DataFormat format;

	/**
	 * Indexes the content stored under the uuid with the given header.
	 */
	public IndexerParamDTO(UUID node, String uuid, byte[] header) {
		// Passes null content, application and format, so the content already stored under the
		// uuid is indexed.
		this(node, uuid, header, null, null, null);
	}

	/**
	 * The header and content arrays are stored by reference and are not copied.
	 */
	public IndexerParamDTO(UUID node, String uuid, byte[] header, byte[] content, String application, DataFormat format) {
		this.node = node;
		this.uuid = uuid;
		this.header = header;
		this.content = content;
		this.application = application;
		this.format = format;
	}

	/**
	 * IndexerDataTask reads this: null picks the best node, otherwise only the node with this id
	 * gets the job.
	 */
	public UUID getNode() {
		return node;
	}

	public String getUuid() {
		return uuid;
	}

	public byte[] getHeader() {
		return header;
	}

	public byte[] getContent() {
		return content;
	}

	public String getApplication() {
		return application;
	}

	public DataFormat getFormat() {
		return format;
	}

	/**
	 * Always false: one node indexes the document.
	 */
	@Override
	public boolean isAllNodeRequired() {
		return false;
	}
}
