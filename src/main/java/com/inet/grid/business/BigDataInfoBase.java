/*
 * Business contract for BigDataInfo records: the generic create, update, load and query
 * operations, plus deleting a list of IDs or every record.
 */
package com.inet.grid.business;

import com.inet.base.ejb.exception.EJBException;
import com.inet.grid.business.base.BaseGridBusiness;
import com.inet.grid.persistence.BigDataInfo;

import java.util.List;

public interface BigDataInfoBase extends BaseGridBusiness<BigDataInfo> {

	void delete(List<Long> ids) throws EJBException;

	/**
	 *	Delete all BigDataInfo objects 
	 */
	void empty()  throws EJBException;
	
}
