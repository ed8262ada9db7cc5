/*
 * Serializable holder of a UUID that is generated at construction and can be replaced through
 * setUuid; GridFactory reads it back from serialized bytes.
 */
package com.inet.grid.data;

import com.inet.base.service.UUIDGenerator;

import java.io.Serializable;

public class GridSupportInfo implements Serializable {
	
	private static final long serialVersionUID = 8604548346055365102L;
	private String uuid ;
	public GridSupportInfo() {
		uuid = UUIDGenerator.getUUID();
	}
	
	public void setUuid(String uuid) {
		this.uuid = uuid;
	}
	
	public String getUuid() {
		return uuid;
	}
	
}
