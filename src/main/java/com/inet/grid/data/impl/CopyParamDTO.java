package com.inet.grid.data.impl;

import com.inet.grid.data.IParameter;

/** <code>CopyParamDTO</code>*/
public class CopyParamDTO implements IParameter {

	/** 
	 * serialVersionUID 
	 */
	private static final long serialVersionUID = 8054113896440379117L;

	/**
	 * Identifier of the document to copy.
	 */
	private String uuid;

	/**
	 * Only the uuid is carried; CopyDataTask gives every registered node that allows saving its
	 * own job.
	 */
	public CopyParamDTO(String uuid) {
		this.uuid = uuid;
	}

	public String getUuid() {
		return uuid;
	}

	/**
	 * Always true: the caller does not know which node holds the document.
	 */
	@Override
	public boolean isAllNodeRequired() {
		return true;
	}
}
