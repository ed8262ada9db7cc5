package com.inet.grid.upload;

import com.inet.base.ejb.exception.EJBException;

import javax.ejb.Local;

/**
 * Интерфейс драйвера для использования на клиенте.
 * 
 */
@Local
public interface UploadFacadeSL {

	/**
	 * выгрузка данных на wss.
	 * 
	 * @param content байты для сохранения на wss
	 * @return строку с UUID сохраняемого значения
	 * @throws EJBException
	 */
	public String upload(byte[] content) throws EJBException;

	/**
	 * выгрузка данных на wss.
	 * 
	 * @param uuid идентификатор информации
	 * @param outContent признак того, что происходит обратный скачку контента
	 * @return байты контента
	 * @throws EJBException
	 */
	public byte[] upload(String uuid, boolean outContent) throws EJBException;

	/**
	 * выгрузка данных на wss.
	 * 
	 * @param uuid идентификатор информации
	 * @return байты контента
	 * @throws EJBException
	 */
	public byte[] upload(String uuid) throws EJBException;
}
