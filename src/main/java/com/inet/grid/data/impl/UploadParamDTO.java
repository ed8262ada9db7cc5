/*
 * Carries either raw upload content or a uuid, plus a clean flag that defaults to true; the
 * constructor used decides whether content is null, and that alone drives isAllNodeRequired.
 */
package com.inet.grid.data.impl;

import com.inet.grid.data.IParameter;

/** <code>UploadParamDTO</code>*/

public class UploadParamDTO implements IParameter {
	
	/** 
	 * serialVersionUID 
	 */
	private static final long serialVersionUID = -6038791883346401534L;
	
	private byte[] content;
	
	private String uuid;
	
	private boolean cleanFlag = true;
	
	/**
	 * uuid is null and cleanFlag keeps its default of true.
	 */
	public UploadParamDTO(byte[] content) {
		this.content = content;
		this.uuid = null;
	}
	
	/**
	 * content becomes a zero-length array, not null, so isAllNodeRequired returns false for this
	 * form.
	 */
	public UploadParamDTO(String uuid) {
		this.uuid = uuid;
		this.cleanFlag = true;
		this.content = new byte[0];
	}

	/**
	 * This is the only constructor that sets content to null, so isAllNodeRequired returns true
	 * until setContent supplies an array.
	 */
	public UploadParamDTO(String uuid, boolean cleanFlag) {
		this.content = null;
		this.uuid = uuid;
		this.cleanFlag = cleanFlag;
	}

	public byte[] getContent() {
		return content;
	}

	public void setContent(byte[] content) {
		this.content = content;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public boolean isCleanFlag() {
		return cleanFlag;
	}

	public void setCleanFlag(boolean cleanFlag) {
		this.cleanFlag = cleanFlag;
	}

	/**
	 * For example, new UploadParamDTO("a", false) gives true, while new UploadParamDTO("a") gives
	 * false.
	 */
	@Override
	public boolean isAllNodeRequired() {
		return this.content==null;
	}
}
