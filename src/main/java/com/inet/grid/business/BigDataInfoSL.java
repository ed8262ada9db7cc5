/*
 * Local EJB view of the BigDataInfo business operations, adding no methods.
 */
package com.inet.grid.business;

import javax.ejb.Local;

@Local 
public interface BigDataInfoSL extends BigDataInfoBase {

}
