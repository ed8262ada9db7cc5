/*
 * Extracts the UUID from a serialized GridSupportInfo given as bytes or a Blob, returning null for
 * a null Blob or an oversized or unreadable payload.
 */
package com.inet.grid.core;

import com.inet.base.service.IOService;
import com.inet.grid.data.GridSupportInfo;

import java.sql.Blob;

/**
 * Service factory
 */
public class GridFactory {

	static public String getUUID(byte[] data) {
		// Payloads over 512 bytes are treated as not holding a support record.
		if (data.length > 512) 
			return null; 
		try {
			GridSupportInfo support = (GridSupportInfo) IOService.getObject(data, GridSupportInfo.class);
			return support.getUuid();
		}catch (Exception e) {
			return null;	
		}
	}
	
	static public String getUUID(Blob data) {
		try {
			if (data == null) 
				return null; 
			if (data.length() > 512) 
				return null; 
			// Blob positions start at 1, so this reads the whole value.
			return getUUID(data.getBytes(1, (int) data.length()));
		}catch (Exception e) {
			return null;	
		}
	}
	
}
