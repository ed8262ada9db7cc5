package com.inet.magic.business;

import com.inet.base.ejb.exception.EJBException;
import com.inet.magic.odf.core.DocumentFormat;

import java.io.OutputStream;
import java.util.Date;

/**
 * The Interface MagicRemoteSL.
 * 
 */
public interface MagicRemoteSL {
	
	/**
	 * Transform.
	 * 
	 * @param destination the destination
	 * @param source the source
	 * @throws EJBException the EJB exception
	 */
	void transform(OutputStream destination, byte[] source) throws EJBException;
	
	/**
	 * Transform.
	 * 
	 * @param destination the destination
	 * @param source the source
	 * @param format the format
	 * @throws EJBException the EJB exception
	 */
	void transform(OutputStream destination, byte[] source, DocumentFormat format) throws EJBException;
	
	/**
	 * Transform.
	 * 
	 * @param destination the destination
	 * @param source the source
	 * @param format the format
	 * @param now the now
	 * @throws EJBException the EJB exception
	 */
	void transform(OutputStream destination, byte[] source, DocumentFormat format, Date now) throws EJBException;
}
