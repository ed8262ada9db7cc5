/*
 * A serializable holder for a list of ResultBaseDTO entries, the startAt and maxResult integers,
 * and a keySerial string, all read and written through getters and setters.
 */
package com.inet.grid.data.impl;

import com.inet.search.metadata.ResultBaseDTO;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** <code>SearchResultDTO</code> return object*/
public class SearchResultDTO implements Serializable {
	
	/** 
	 * serialVersionUID 
	 */
	private static final long serialVersionUID = -323245274344830849L;
	
	private int startAt;

	/**
	 * Starts as an empty ArrayList, so a bean built with the no-argument constructor returns an
	 * empty list rather than null; the constructor or setLstResult can still replace it, even with
	 * null.
	 */
	private List<ResultBaseDTO> lstResult = new ArrayList<ResultBaseDTO>();
	
	private int maxResult;
	
	private String keySerial;
	
	/**
	 * startAt and maxResult stay 0, keySerial stays null, and the list stays empty.
	 */
	public SearchResultDTO(){}
	
	/**
	 * @param startAt
	 * @param maxResult
	 * @param lstResult
	 */
	public SearchResultDTO(int startAt, int maxResult, List<ResultBaseDTO> lstResult) {
		// The caller's list reference is stored, not a copy, so later changes to that list show
		// through getLstResult; keySerial stays null.
		super();
		this.startAt = startAt;
		this.lstResult = lstResult;
		this.maxResult = maxResult;
	}

	public int getStartAt() {
		return startAt;
	}

	public void setStartAt(int startAt) {
		this.startAt = startAt;
	}

	public List<ResultBaseDTO> getLstResult() {
		return lstResult;
	}

	public void setLstResult(List<ResultBaseDTO> lstResult) {
		this.lstResult = lstResult;
	}

	public int getMaxResult() {
		return maxResult;
	}

	public void setMaxResult(int maxResult) {
		this.maxResult = maxResult;
	}

	public String getKeySerial() {
		return keySerial;
	}

	public void setKeySerial(String keySerial) {
		this.keySerial = keySerial;
	}

}
