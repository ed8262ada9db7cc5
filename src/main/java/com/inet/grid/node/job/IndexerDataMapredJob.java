/*
 * Asks the executing node's facade to index content and returns its string result, or an empty
 * string when the result is null or the call fails. Which indexer overload runs depends on whether
 * the job carries content bytes.
 */
package com.inet.grid.node.job;

import com.inet.base.ejb.exception.EJBException;
import com.inet.grid.data.impl.IndexerParamDTO;

import javax.naming.NamingException;

import org.gridgain.grid.Grid;
import org.gridgain.grid.GridException;
import org.gridgain.grid.GridJobAdapter;
import org.gridgain.grid.logger.GridLogger;
import org.gridgain.grid.resources.GridInstanceResource;
import org.gridgain.grid.resources.GridLoggerResource;

/**
 * Job to execute indexer method in facade of data grid node.
 * 
 * 
 */
public class IndexerDataMapredJob extends GridJobAdapter<String> {

  private static final long serialVersionUID = 8623678936920648311L;

  @GridLoggerResource
  private GridLogger log = null;
  
  @GridInstanceResource
  private Grid grid = null;
  
  /**
   * job parameters
   */
  protected IndexerParamDTO param;

  /**
   * Default constructor.
   * 
   * @param param - job parameters( content uuid)
   */
  public IndexerDataMapredJob(IndexerParamDTO param) {
    this.param = param;
  }

  @Override
  public String execute() throws GridException {
    GridDataStrategy strategy = grid.getLocalNode().getAttribute("grid.node.strategy");
    String result = null;
    try {
      // With no bytes (null or length 0), only uuid and header are sent. Otherwise application,
      // uuid, content, header and format are passed, in that argument order.
      if(param.getContent() == null || param.getContent().length == 0){
        result = strategy.getFacadeFX().indexer(param.getUuid(), param.getHeader());
      } else {
        result = strategy.getFacadeFX().indexer(param.getApplication(), param.getUuid(), param.getContent(), param.getHeader(), param.getFormat());
      }
    } catch (EJBException e) {
      log.error(e.getMessage(), e);
    } catch (NamingException e) {
      log.error(e.getMessage(), e);
    }
    // A null result is mapped to an empty string, so this job never returns null.
    return result == null? "" : result;
  }

}
