package com.inet.grid.data.impl;

import com.inet.grid.data.DataFormat;

/** <code>SaveExpiredParamDTO</code>: the parameters of a save whose document expires.*/
public class SaveExpiredParamDTO extends SaveParamDTO {

	/** 
	 * serialVersionUID 
	 */
	private static final long serialVersionUID = -2424541393651930916L;

	/**
	 * Adds no fields; the subtype only lets SaveExpiredDataTask take it as its own parameter type.
	 */
	public SaveExpiredParamDTO(String application, String uuid, byte[] content, DataFormat format) {
		super(application, uuid, content, format);
	}
}
