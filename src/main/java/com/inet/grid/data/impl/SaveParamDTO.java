/*
 * Carries the application, uuid, content bytes and format of a save to one grid node, as
 * isAllNodeRequired returns false; SaveExpiredParamDTO extends it without new members.
 */
package com.inet.grid.data.impl;

import com.inet.grid.data.DataFormat;
import com.inet.grid.data.IParameter;

/** <code>SaveParamDTO</code>*/
public class SaveParamDTO implements IParameter {

	/** 
	 * serialVersionUID 
	 */
	private static final long serialVersionUID = 5514327769113263604L;

	/**
	 * Application the document belongs to.
	 */
	private String application;

	private String uuid;

	private byte[] content;

	private DataFormat format;

	public SaveParamDTO(String application, String uuid, byte[] content, DataFormat format) {
		this.application = application;
		this.uuid = uuid;
		// The array is kept as given, not copied, so later changes by the caller show through
		// getContent.
		this.content = content;
		this.format = format;
	}

	public String getApplication() {
		return application;
	}

	public String getUuid() {
		return uuid;
	}

	public byte[] getContent() {
		return content;
	}

	public DataFormat getFormat() {
		return format;
	}

	/**
	 * Always false: one node stores the document.
	 */
	@Override
	public boolean isAllNodeRequired() {
		return false;
	}
}
