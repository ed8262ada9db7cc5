package com.inet.grid.business;

import com.inet.base.ejb.exception.EJBException;
import com.inet.grid.data.ContentDTO;
import com.inet.grid.data.DataFormat;
import com.inet.grid.data.impl.SearchResultDTO;

import java.util.Date;

import javax.ejb.Local;

/**
 * Local facade for documents in the grid, each addressed by a UUID string.
 */
@Local
public interface GridFacadeSL {
	/**
	 * Is document existed?
	 * 
	 * @param uuid Document UUID
	 * 
	 * @return the total size of the file in byte, -1 if have not file 
	 */
	public Long existed(String uuid);

	/**
	 * Search documents by condition
	 * 
	 * @param query  condition of search
	 * @param userName user name of author
	 * @param title document title 
	 * @param format document format 
	 * @param firstResult denote the first result 
	 * @param maxResults denote the last result 
	 * 
	 * @return the result of search
	 * 
	 * @throws EJBException thrown exception when get error
	 */
	public SearchResultDTO search(String query, String userName, String title, String format, int firstResult, int maxResults) throws EJBException;

	/**
	 * Search documents by condition
	 * 
	 * @param query  condition of search
	 * @param userName user name of author
	 * @param title document title 
	 * @param content content of document
	 * @param extension extension of document
	 * @param firstResult denote the first result 
	 * @param maxResults denote the last result 
	 * 
	 * @return the result of search
	 * 
	 * @throws EJBException thrown exception when get error
	 */
	public SearchResultDTO search(String query, String userName, String title, byte[] content, String extension, int firstResult, int maxResults) throws EJBException;
	
	/**
	 *	Load document content by UUID  
	 * @param uuid Document UUID 
	 * 
	 * @return the content of file 
	 * 
	 * @throws EJBException thrown exception when get error
	 */
	public ContentDTO loadContent(String uuid) throws EJBException;
	
	/**
	 * Get document content in the given format by UUID
	 * 
	 * @param uuid Document UUID
	 * @param format format to load
	 * 
	 * @return the content of file
	 * 
	 * @throws EJBException thrown exception when get error
	 */
	public ContentDTO loadContent(String uuid, DataFormat format) throws EJBException;
	
	/**
	 * Fast get document for display fast 
	 * @param uuid UUID of file
	 * @return the content of file
	 * @throws EJBException thrown exception when get error
	 */
	public ContentDTO fastHTML(String uuid) throws EJBException;
	
	/**
	 * Delete document by UUID
	 * 
	 * @param uuid Document UUID 
	 * 
	 * @throws EJBException thrown exception when get error
	 */
	public void delete(String uuid) throws EJBException;
	
	/**
	 * Delete expired documents
	 * 
	 * @param startTime start time of expired
	 * 
	 * @return total document is expired and delete
	 * @throws EJBException thrown exception when get error
	 */
	public int expired(Date startTime) throws EJBException;

	/**
	 * Update document in grid by UUID
	 * 
	 * @param uuid Document UUID 
	 * @param content Document to save 
	 * @throws EJBException thrown exception when get error
	 */
	public String update(String uuid, byte[] content) throws EJBException;
	

	/**
	 * Save document in grid by UUID
	 * 
	 * @param id UUID of document 
	 * @param content Document to save 
	 * @throws EJBException thrown exception when get error
	 */
	public String save(String id, byte[] content) throws EJBException;

	/**
	 * Save document in grid
	 * 
	 * @param id Document identifier 
	 * @param content Document to save 
	 * @param format format of content 
	 * 
	 * @return an UUID key to access document
	 * 
	 * @throws EJBException thrown exception when get error
	 */
	public String save(String id, byte[] content, DataFormat format) throws EJBException;

	/**
	 * Save document in grid
	 * 
	 * @param id Document identifier 
	 * @param content Document to save 
	 * @param format format of content 
	 * 
	 * @return an UUID key to access document
	 * 
	 * @throws EJBException thrown exception when get error
	 */
	public String saveExpired(String id, byte[] content, DataFormat format) throws EJBException;

	/**
	 * Index a document 
	 * 
	 * @param uuid UUID of document
	 * @param content of document
	 * 
	 * @return UUID of indexed document
	 *  
	 * @throws EJBException thrown exception when get error
	 */
	public String index(String uuid, byte[] content) throws EJBException;	

	/**
	 * Index a document 
	 * 
	 * @param uuid UUID of exist document
	 * @param title Title of document
	 * @param content of document
	 * @param metadata of document
	 * @param format of document
	 * 
	 * @return UUID of indexed document
	 *  
	 * @throws EJBException thrown exception when get error
	 */
	public String index(String uuid, String title, byte[] content, byte[] metadata, DataFormat format) throws EJBException;

	/**
	 * Upload a content
	 * @param content of document
	 * @throws EJBException thrown exception when get error
	 */
	public String upload(byte[] content) throws EJBException;
	
	/**
	 * Download a content
	 * @param uuid of document
	 * @param compress allow compress or not
	 * @return content of document
	 * @throws EJBException thrown exception when get error
	 */
	public byte[] upload(String uuid, boolean compress) throws EJBException;
	
	/**
	 * Download a content
	 * @param uuid of document
	 * @return content of document
	 * @throws EJBException thrown exception when get error
	 */
	public byte[] upload(String uuid) throws EJBException;
	
	/**
	 * Copy content with a new UUID 
	 * @param uuid of document
	 * @throws EJBException thrown exception when get error
	 */
	public String copy(String uuid) throws EJBException;
}
