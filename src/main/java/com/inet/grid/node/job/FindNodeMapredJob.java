package com.inet.grid.node.job;

import com.inet.grid.data.impl.QueryParamDTO;

import javax.naming.NamingException;

import org.gridgain.grid.Grid;
import org.gridgain.grid.GridException;
import org.gridgain.grid.GridJobAdapter;
import org.gridgain.grid.logger.GridLogger;
import org.gridgain.grid.resources.GridInstanceResource;
import org.gridgain.grid.resources.GridLoggerResource;

/**
 * Job to execute exist method in facade of data grid node.
 * 
 * 
 */
public class FindNodeMapredJob extends GridJobAdapter<Long> {

  private static final long serialVersionUID = 3761007868763287569L;

  @GridLoggerResource
  private GridLogger log = null;
  
  @GridInstanceResource
  private Grid grid = null;
  
  /**
   * job parameters
   */
  protected QueryParamDTO param;

  /**
   * Default constructor.
   * 
   * @param param - job parameters( content uuid)
   */
  public FindNodeMapredJob(QueryParamDTO param) {
    this.param = param;
  }

  @Override
  public Long execute() throws GridException {
    GridDataStrategy strategy = grid.getLocalNode().getAttribute("grid.node.strategy");
    // Zero is returned when the naming lookup fails; like the -1 for nothing found, it is no match.
    Long found = 0L;
    try {
      // Only NamingException is caught here, so any other exception from existed reaches the grid.
      found = strategy.getFacadeFX().existed(param.getUuid());
    } catch (NamingException e) {
      log.error(e.getMessage(), e);
    }
    return found;
  }

}
