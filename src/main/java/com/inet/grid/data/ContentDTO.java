/*
 * Serializable pair of raw content bytes and their DataFormat, returned by the loadContent and
 * fastHTML methods.
 */
package com.inet.grid.data;

import java.io.Serializable;

public class ContentDTO implements Serializable {

	private static final long serialVersionUID = 4042342035490225276L;
	
	private byte[] content;

	private DataFormat format;

	/**
	 * The format is also left null, so an empty DTO carries no format.
	 */
	public ContentDTO() {
		content = null;
	}
	
	public ContentDTO(byte[] content, DataFormat format) {
		this.content = content;
		this.format = format;
	}

	/**
	 * True both for a null array and for a zero-length one, so callers need only this one check.
	 */
	public boolean isEmpty() {
		return content == null || content.length == 0;
	}
	
	public byte[] getContent() {
		return content;
	}

	public void setContent(byte[] content) {
		this.content = content;
	}

	public DataFormat getFormat() {
		return format;
	}

	public void setFormat(DataFormat format) {
		this.format = format;
	}
}
