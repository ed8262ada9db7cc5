package com.inet.grid.business.base;

import com.inet.base.ejb.exception.EJBException;

import java.util.List;

/**
 * Generic CRUD contract shared by the grid business interfaces; T is the persistent entity type.
 */
public interface BaseGridBusiness<T> {

	/**
	 * Create a new object of type T
	 * 
	 * @param object
	 * @throws EJBException thrown a exception when get error
	 */
	T save(T object) throws EJBException;

	/**
	 * Delete an object of type T
	 * 
	 * @param id of object
	 * @throws EJBException thrown a exception when get error
	 */
	void delete(long id) throws EJBException;

	/**
	 * Update an object of type T
	 * 
	 * @param object object
	 * @throws EJBException thrown a exception when get error
	 */
	T update(T object) throws EJBException;

	/**
	 * Load an object have type T
	 * 
	 * @param id of object 
	 * After finishing, this method return a object type T.
	 * @throws EJBException thrown a exception when get error
	 */
	T load(long id) throws EJBException;
	
	
	/*
	 * Query objects by example
	 */
	List<T> query(T exemple)throws EJBException;
	
	/*
	 * Query objects by example with first result and max result
	 */
	List<T> query(T exemple, int firstResult, int maxResult)throws EJBException;
	
}
