/*
 * Deletes content by uuid on the executing node and lowers that node's content count by the number
 * the facade reports removed. The return value is always an empty string, so a caller learns
 * nothing of success or failure; errors are only logged.
 */
package com.inet.grid.node.job;

import com.inet.base.ejb.exception.EJBException;
import com.inet.grid.data.impl.QueryParamDTO;

import javax.naming.NamingException;

import org.gridgain.grid.Grid;
import org.gridgain.grid.GridJobAdapter;
import org.gridgain.grid.logger.GridLogger;
import org.gridgain.grid.resources.GridInstanceResource;
import org.gridgain.grid.resources.GridLoggerResource;

/**
 * Job for executing delete method in facade of data grid node.
 * 
 * 
 */
public class DeleteDataMapredJob extends GridJobAdapter<String> {

  @GridLoggerResource
  private GridLogger log = null;
  
  @GridInstanceResource
  private Grid grid = null;
  
  /**
   * job parameters.
   */
  protected QueryParamDTO param;

  private static final long serialVersionUID = -3235348772033846792L;

  /**
   * Default constructor.
   * 
   * @param param - job parameters( content uuid)
   */
  public DeleteDataMapredJob(QueryParamDTO param) {
    this.param = param;
  }

  @Override
  public String execute() {
    
    GridDataStrategy strategy = grid.getLocalNode().getAttribute("grid.node.strategy");
    try {
      int delete = strategy.getFacadeFX().delete(param.getUuid());
      // A zero count skips the update. decreased clamps at zero, so deleting 3 items from a count
      // of 2 leaves 0, not -1.
      if(delete > 0){
        strategy.decreased(grid.getLocalNode().getId().toString(), delete);
      }
    } catch (EJBException e) {
      log.error(e.getMessage(),  e);
    } catch (NamingException e) {
      log.error(e.getMessage(),  e);
    }
    
    return "";
  }

}
