/*
 * Fetches bytes for a uuid from the executing node's upload facade and returns them. If the lookup
 * or the call fails, it returns a zero-length array instead.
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
public class SearchUploadMapredJob extends GridJobAdapter<byte[]> {

  private static final long serialVersionUID = -126772027678706140L;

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
  public SearchUploadMapredJob(UploadParamDTO param) {
    this.param = param;
  }

  @Override
  public byte[] execute() throws GridException {
    GridDataStrategy strategy = grid.getLocalNode().getAttribute("grid.node.strategy");
    try {
      // A null content field selects the overload that also takes the clean flag. Any non-null
      // content, even empty, uses the uuid-only call; the content itself is never sent.
      if(param.getContent() == null)
        return strategy.getFacadeUL().upload(param.getUuid(), param.isCleanFlag());
      else 
        return strategy.getFacadeUL().upload(param.getUuid());
    } catch (EJBException e) {
      log.error(e.getMessage(), e);
    } catch (NamingException e) {
      log.error(e.getMessage(), e);
    }
    // On failure callers get an empty array rather than null.
    return new byte[0];
  }

}
