package com.inet.grid.business;

import com.inet.base.ejb.exception.EJBException;
import com.inet.grid.data.DataFormat;
import com.inet.grid.data.impl.SearchResultDTO;

import javax.ejb.Local;

/**
 * The local view adds indexing and search, which the remote view does not expose.
 */
@Local
public interface MetaDataInfoSL extends MetaDataInfoBase {

	/**
	 * Index metadata 
	 * 
	 * 
	 *  @param name name of document
	 *  @param content content of metadata
	 * 	@return indexed name of metadata
	 * 	@throws EJBException thrown exception when get error
	 */
	public String indexer(String name, byte[]  content) throws EJBException;
	
	/**
	 * Index metadata 
	 * 
	 * 	@param name name of document
	 * 	@param title title of document
	 *  @param content content of metadata
	 * 	@param metadata of document
	 * 	@param format of data
	 * 	@return indexed name of metadata
	 * 	@throws EJBException thrown exception when get error
	 */
	public String indexer(String name, String title, byte[]  content, byte[] metadata, DataFormat format) throws EJBException;
	
	/**
	 * Search wihth options
	 * 
	 * @param userName
	 * @param title
	 * @param format
	 * @param firstResult
	 * @param maxResults
	 * 
	 * @return SearchResultDTO object
	 */
	SearchResultDTO search(String userName, String title, String format, int firstResult,
			int maxResults) throws EJBException;

	/**
	 * Search wihth options
	 * 
	 * @param query
	 * @param userName
	 * @param title
	 * @param fileContent
	 * @param firstResult
	 * @param maxResults
	 * @return SearchResultDTO object
	 */
	SearchResultDTO search(String query, String userName, String title, byte[] fileContent, int firstResult,
			int maxResults) throws EJBException;


}
