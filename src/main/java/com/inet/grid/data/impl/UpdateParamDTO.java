package com.inet.grid.data.impl;

import com.inet.grid.data.IParameter;

import java.util.UUID;

/** <code>UpdateParamDTO</code>*/
public class UpdateParamDTO implements IParameter {

	/** 
	 * serialVersionUID 
	 */
	private static final long serialVersionUID = -6655281536581006400L;

	/**
	 * Node that holds the document; null sends the update to every node.
	 */
	private UUID node;

	/**
	 * Identifier of the document to update.
	 */
	private String uuid;

	private byte[] content;

	/**
	 * A null node makes the update go to every node, as isAllNodeRequired shows; content is kept
	 * by reference.
	 */
	public UpdateParamDTO(UUID node, String uuid, byte[] content) {
		this.node = node;
		this.uuid = uuid;
		this.content = content;
	}

	public UUID getNode() {
		return node;
	}

	public String getUuid() {
		return uuid;
	}

	public byte[] getContent() {
		return content;
	}

	/**
	 * True when no node is named.
	 */
	@Override
	public boolean isAllNodeRequired() {
		return node == null;
	}
}
