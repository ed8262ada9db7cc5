/*
 * Copies the content named by the parameter's uuid on the executing node through the
 * GridDataStrategy facade, then raises that node's content count by one. A null result, or a
 * logged naming or EJB failure, leaves the count unchanged and yields an empty string.
 */
package com.inet.grid.node.job;

import com.inet.base.ejb.exception.EJBException;
import com.inet.grid.data.impl.CopyParamDTO;

import java.io.Serializable;

import javax.naming.NamingException;

import org.gridgain.grid.Grid;
import org.gridgain.grid.GridException;
import org.gridgain.grid.GridJobAdapter;
import org.gridgain.grid.logger.GridLogger;
import org.gridgain.grid.resources.GridInstanceResource;
import org.gridgain.grid.resources.GridLoggerResource;

/**
 * Job to execute copy method in facade of data grid node.
 * 
 * 
 */
public class CopyDataMapredJob extends GridJobAdapter<String> {

  private static final long serialVersionUID = 698998593384466144L;

  @GridLoggerResource
  private GridLogger log = null;
  
  @GridInstanceResource
  private Grid grid = null;
  
  /**
   * job parameters.
   */
  protected CopyParamDTO param;

  /**
   * Default constructor.
   * 
   * @param param - job parameters( content uuid)
   */
  public CopyDataMapredJob(CopyParamDTO param) {
    this.param = param;
  }

  @Override
  public Serializable execute() throws GridException {
    GridDataStrategy strategy = grid.getLocalNode().getAttribute("grid.node.strategy");
    String result = null;
    try {
      result = strategy.getFacadeFX().copy(param.getUuid());
      // Only a non-null copy result counts as a new item. The count key is the local node id as a
      // string, the same key the delete and expire jobs pass to decreased.
      if(result != null){
        strategy.increased(grid.getLocalNode().getId().toString(), 1);
      }
    } catch (EJBException e) {
      log.error(e.getMessage(),  e);
    } catch (NamingException e) {
      log.error(e.getMessage(),  e);
    }
    return result == null? "" : result;
  }

}
