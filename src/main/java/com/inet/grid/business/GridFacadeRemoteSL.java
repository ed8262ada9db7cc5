/*
 * Remote EJB view exposing the same operations as the local grid facade.
 */
package com.inet.grid.business;

import javax.ejb.Remote;

@Remote
public interface GridFacadeRemoteSL extends GridFacadeSL {

}
