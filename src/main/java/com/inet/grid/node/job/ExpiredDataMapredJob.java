/*
 * Removes content that has expired as of the parameter's date on the executing node and returns
 * how many items were removed. The same number is taken off the node's tally in GridNodeManager
 * through GridDataStrategy.decreased, which never lets the tally drop below zero.
 */
package com.inet.grid.node.job;

import com.inet.base.ejb.exception.EJBException;
import com.inet.grid.data.impl.ExpiredParamDTO;

import javax.naming.NamingException;

import org.gridgain.grid.Grid;
import org.gridgain.grid.GridJobAdapter;
import org.gridgain.grid.logger.GridLogger;
import org.gridgain.grid.resources.GridInstanceResource;
import org.gridgain.grid.resources.GridLoggerResource;

/**
 * Job to expire content by date.
 * 
 * 
 */
public class ExpiredDataMapredJob extends GridJobAdapter<Integer> {

  private static final long serialVersionUID = -8166966366177882821L;
  
  @GridLoggerResource
  private GridLogger log = null;
  
  @GridInstanceResource
  private Grid grid = null;
  
  /**
   * job parameters.
   */
  protected ExpiredParamDTO param;

  /**
   * Default constructor
   * 
   * @param param - job parameters( expire date)
   */
  public ExpiredDataMapredJob(ExpiredParamDTO param) {
    this.param = param;
  }

  @Override
  public Integer execute() {
    // Starts at zero, so a naming or EJB failure reports that nothing expired.
    int expired = 0;
    GridDataStrategy strategy = grid.getLocalNode().getAttribute("grid.node.strategy");
    try {
      
      expired = strategy.getFacadeFX().expired(param.getExpired());
      // Skipping a zero count keeps decreased from creating a zero entry for a node that had none.
      if(expired > 0){
        strategy.decreased(grid.getLocalNode().getId().toString(), expired);
      }
    } catch (EJBException e) {
      log.error(e.getMessage(),  e);
    } catch (NamingException e) {
      log.error(e.getMessage(),  e);
    }
    
    return expired;
  }

}
