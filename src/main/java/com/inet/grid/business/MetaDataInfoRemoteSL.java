/*
 * Remote EJB view of MetaDataInfoBase; unlike MetaDataInfoSL it does not offer the indexer and
 * search methods.
 */
package com.inet.grid.business;

import javax.ejb.Remote;

@Remote
public interface MetaDataInfoRemoteSL  extends MetaDataInfoBase{

}
