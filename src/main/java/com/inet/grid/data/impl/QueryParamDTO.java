/*
 * Holds a uuid and an optional data format for a grid task; both fields can be changed through
 * setters, and isAllNodeRequired always returns true.
 */
package com.inet.grid.data.impl;

import com.inet.grid.data.DataFormat;
import com.inet.grid.data.IParameter;

public class QueryParamDTO implements IParameter {

	private static final long serialVersionUID = -2935482364333815160L;

	private String uuid;
	
	private DataFormat format;

	/**
	 * The format is left null here; the two-argument constructor or setFormat can supply one.
	 */
	public QueryParamDTO(String uuid) {
		this.uuid = uuid;
	}
	
	public QueryParamDTO(String uuid, DataFormat format) {
		super();
		this.uuid = uuid;
		this.format = format;
	}


	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public DataFormat getFormat() {
		return format;
	}

	public void setFormat(DataFormat format) {
		this.format = format;
	}

	@Override
	public boolean isAllNodeRequired() {
		return true;
	}
}
