/*
 * Runs on a grid node to pass the job's content to the node's upload facade and return that
 * facade's string result. The facade comes from the GridDataStrategy stored on the local node.
 * Naming and EJB failures are logged and turned into an empty string, so a caller cannot tell a
 * failed upload from an empty result.
 */
package com.inet.grid.node.job;

import com.inet.base.ejb.exception.EJBException;
import com.inet.grid.data.impl.UploadParamDTO;

import javax.naming.NamingException;

import org.gridgain.grid.Grid;
import org.gridgain.grid.GridException;
import org.gridgain.grid.GridJobAdapter;
import org.gridgain.grid.logger.GridLogger;
import org.gridgain.grid.resources.GridInstanceResource;
import org.gridgain.grid.resources.GridLoggerResource;

/**
 * Job to execute upload method in facade of data grid node.
 * 
 * 
 */
public class ClusterUploadMapredJob extends GridJobAdapter<String> {

  private static final long serialVersionUID = -4154152933090664154L;

  @GridLoggerResource
  private GridLogger log = null;

  @GridInstanceResource
  private Grid grid = null;
  
  /**
   * job parameters
   */
  protected UploadParamDTO param;

  /**
   * Default constructor.
   * 
   * @param param - job parameters( content uuid)
   */
  public ClusterUploadMapredJob(UploadParamDTO param) {
    this.param = param;
  }

  @Override
  public String execute() throws GridException {
    // The strategy is read from the local node's attributes on each run, so the job carries no
    // connection state of its own.
    GridDataStrategy strategy = grid.getLocalNode().getAttribute("grid.node.strategy");
    try {
      return strategy.getFacadeUL().upload(param.getContent());
    } catch (EJBException e) {
      log.error(e.getMessage(), e);
    } catch (NamingException e) {
      log.error(e.getMessage(), e);
    }
    return "";
  }
}
