/*
 * Holds a cutoff date and an optional data format for a grid task, with a getter and setter for
 * each field.
 */
package com.inet.grid.data.impl;

import com.inet.grid.data.DataFormat;
import com.inet.grid.data.IParameter;

import java.util.Date;

/** <code>ExpiredParamDTO</code>*/
public class ExpiredParamDTO implements IParameter {

	/** 
	 * serialVersionUID 
	 */
	private static final long serialVersionUID = -679657024091558058L;

	private Date expired;
	
	private DataFormat format;
	
	/**
	 * The format stays null with this constructor until setFormat supplies one.
	 */
	public ExpiredParamDTO(Date expired) {
		this.expired = expired;
	}
	
	/**
	 * The explicit super() call adds nothing, since the class has no declared superclass.
	 */
	public ExpiredParamDTO(Date expired, DataFormat format) {
		super();
		this.expired = expired;
		this.format = format;
	}

	public Date getExpired() {
		return expired;
	}

	public void setExpired(Date expired) {
		this.expired = expired;
	}


	public DataFormat getFormat() {
		return format;
	}
	
	public void setFormat(DataFormat format) {
		this.format = format;
	}

	/**
	 * Returns a constant true, whatever date or format the object holds.
	 */
	@Override
	public boolean isAllNodeRequired() {
		return true;
	}

}
