/*
 * Loads a content record by uuid from the executing node's facade and returns it. A null result,
 * or a logged naming or EJB failure, becomes a new empty ContentDTO. Callers therefore always
 * receive an object and must inspect it to tell a miss from a hit.
 */
package com.inet.grid.node.job;

import com.inet.base.ejb.exception.EJBException;
import com.inet.grid.data.ContentDTO;
import com.inet.grid.data.impl.QueryParamDTO;

import javax.naming.NamingException;

import org.gridgain.grid.Grid;
import org.gridgain.grid.GridJobAdapter;
import org.gridgain.grid.logger.GridLogger;
import org.gridgain.grid.resources.GridInstanceResource;
import org.gridgain.grid.resources.GridLoggerResource;

/**
 * Map/Reduce job for execute query on grid node.
 * 
 * 
 */
public class QueryDataMapredJob extends GridJobAdapter<ContentDTO> {

  private static final long serialVersionUID = -3808671292275045705L;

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
  public QueryDataMapredJob(QueryParamDTO param) {
    this.param = param;
  }

  @Override
  public ContentDTO execute() {
    // The GridDataStrategy comes from the local node's attribute; it looks its facade up once and
    // caches it for later runs.
    GridDataStrategy strategy = grid.getLocalNode().getAttribute("grid.node.strategy");
    ContentDTO dto = null;
    try {
      dto = strategy.getFacadeFX().loadContent(param.getUuid());
    } catch (EJBException e) {
      log.error(e.getMessage(), e);
    } catch (NamingException e) {
      log.error(e.getMessage(), e);
    }
    return dto==null? new ContentDTO() : dto;
  }

}
