/*
 * Serializable holder of a document's content bytes, which MetaDataInfo references as its data;
 * setContent swaps the held array.
 */
package com.inet.grid.persistence;

import java.io.Serializable;

/**
 * The content bytes of a document.
 */
public class BigDataInfo implements Serializable {

	private static final long serialVersionUID = 2931873320618253504L;

	private byte[] content;

	public BigDataInfo(byte[] content) {
		this.content = content;
	}

	public byte[] getContent() {
		return content;
	}

	public void setContent(byte[] content) {
		this.content = content;
	}
}
