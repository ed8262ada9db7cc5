/*
 * Loads a content record by uuid in the requested format through the executing node's facade.
 * Unlike the query job, it returns the facade's value as is. A null from the facade, or a logged
 * naming or EJB failure, reaches the caller as null.
 */
package com.inet.grid.node.job;

import com.inet.base.ejb.exception.EJBException;
import com.inet.grid.data.ContentDTO;
import com.inet.grid.data.impl.QueryParamDTO;

import javax.naming.NamingException;

import org.gridgain.grid.Grid;
import org.gridgain.grid.GridException;
import org.gridgain.grid.GridJobAdapter;
import org.gridgain.grid.logger.GridLogger;
import org.gridgain.grid.resources.GridInstanceResource;
import org.gridgain.grid.resources.GridLoggerResource;

/**
 * Job to execute transforming method in facade of data grid node.
 * 
 * 
 */
public class TransformDataMapredJob extends GridJobAdapter<ContentDTO> {

  private static final long serialVersionUID = -4120728580387144070L;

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
  public TransformDataMapredJob(QueryParamDTO param) {
    this.param = param;
  }

  @Override
  public ContentDTO execute() throws GridException {
    GridDataStrategy strategy = grid.getLocalNode().getAttribute("grid.node.strategy");
    ContentDTO dto = null;
    try {
      // getFacadeFX may throw NamingException on its first lookup. Later runs on the same node
      // reuse the facade cached in the node's strategy.
      dto = strategy.getFacadeFX().loadContent(param.getUuid(), param.getFormat());
    } catch (EJBException e) {
      log.error(e.getMessage(), e);
    } catch (NamingException e) {
      log.error(e.getMessage(), e);
    }
    return dto;
  }
}
