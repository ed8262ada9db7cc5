package com.inet.grid.business;

import com.inet.base.ejb.exception.EJBException;
import com.inet.grid.business.base.BaseGridBusiness;
import com.inet.grid.data.ContentDTO;
import com.inet.grid.data.DataFormat;
import com.inet.grid.persistence.MetaDataInfo;

import java.util.Date;

/**
 * Metadata is addressed by name here, while the base interface addresses it by numeric id.
 */
public interface MetaDataInfoBase extends BaseGridBusiness<MetaDataInfo> {

	/**
	 * Returns a size as a Long; compare GridFacadeSL.existed, which uses -1 for a missing file.
	 */
	Long existed(String name);
	
	/**
	 * Loads metadata content by name in its stored format.
	 */
	public ContentDTO loadContent(String name) throws EJBException;
	
	/**
	 * Get metadata content in the given format by name
	 * 
	 * @param name name of metadata 
	 * @param format format to load
	 * 
	 * @return the content of metadata
	 * 
	 * @throws EJBException thrown exception when get error
	 */
	public ContentDTO loadContent(String name, DataFormat format) throws EJBException;
	
	/**
	 * Get metadata as HTML by name
	 * 
	 * @param name name of metadata 
	 * 
	 * @return the content of metadata
	 * 
	 * @throws EJBException thrown exception when get error
	 */
	public ContentDTO fastHTML(String name) throws EJBException;
	
	/**
	 * Retrieve metadata by name  
	 * 
	 * @param name name of metadata
	 * 
	 * @return MetaDataInfo object
	 * 
	 * @throws EJBException thrown exception when get error
	 */

	public MetaDataInfo load(String name) throws EJBException;

	/**
	 * Count number of objects of type MetaDataInfo
	 */
	int count();

	/**
	 * Delete metadata by name  
	 * 
	 * @param name name of metadata
	 * 
	 * @return total metadata deleted optional
	 * 
	 * @throws EJBException thrown exception when get error
	 */
	int delete(String name) throws EJBException;
	
	/**
	 * Delete expired metadata
	 * 
	 * @param startTime start time of expired
	 * 
	 * @return total metadata is expired and delete
	 * 
	 * @throws EJBException thrown exception when get error
	 */
	int expired(Date startTime) throws EJBException;
	
	/**
	 * Update metadata
	 * 
	 * @param name name of metadata 
	 * @param content content of metadata 
	 *  
	 * @throws EJBException thrown exception when get error
	 */
	String update(String name, byte[] content) throws EJBException;

	/**
	 * Update metadata
	 * 
	 * @param name name of metadata 
	 * @param expired expired time of metadata 
	 * @param content content of metadata 
	 *  
	 * @throws EJBException thrown exception when get error
	 */
	String update(String name, Date expired, byte[] content) throws EJBException;

	/**
	 * Save metadata if existed one, the old one will delete
	 * 
	 * @param name name of metadata 
	 * @param content content of metadata 
	 * 	
	 * @return object uuid
	 * @throws EJBException thrown exception when get error
	 */
	String save(String name, String uuid, byte[] content) throws EJBException;

	/**
	 * Save metadata if existed one, the old one will delete
	 * 
	 * @param name name of metadata 
	 * @param content content of metadata 
	 * 	
	 * @return object uuid
	 * @throws EJBException thrown exception when get error
	 */
	public String save(String name, String uuid, Date created, byte[] content) throws EJBException;

	/**
	 * Save metadata if existed one, the old one will delete
	 * 
	 * @param name name of metadata 
	 * @param content content of metadata 
	 * 	
	 * @return object uuid
	 * @throws EJBException thrown exception when get error
	 */
	public String save(String name, String uuid, Date created, byte[] content, DataFormat format) throws EJBException;
	
	/**
	 * Save metadata if existed one, the old one will delete
	 * 
	 * @param name name of metadata 
	 * @param content content of metadata 
	 * 	
	 * @return object uuid
	 * @throws EJBException thrown exception when get error
	 */
	String save(String name, String uuid, Date created, Date expired, byte[] content, DataFormat format) throws EJBException;

	/**
	 * Save metadata if existed one, the old one will delete
	 * 
	 * @param name name of metadata 
	 * @param content content of metadata 
	 * 	
	 * @return object uuid
	 * @throws EJBException thrown exception when get error
	 */
	String save(String name, String uuid, String description, Date created, Date expired, byte[] content, DataFormat format) throws EJBException;

	/**
	 * Copy metadata 
	 * 
	 * @param name name of metadata 
	 * 
	 * @return the uuid of new metadata
	 * 
	 * @throws EJBException thrown exception when get error
	 */
	String copy(String name) throws EJBException;

	/**
	 * Copy metadata 
	 * 
	 * @param name name of metadata 
	 * @param newName new name of metadata 
	 * 
	 * @return the uuid of new metadata
	 * 
	 * @throws EJBException thrown exception when get error
	 */
	String copy(String name, String newName) throws EJBException;

}
