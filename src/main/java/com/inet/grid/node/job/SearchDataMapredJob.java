package com.inet.grid.node.job;

import com.inet.base.ejb.exception.EJBException;
import com.inet.grid.data.impl.SearchParamDTO;
import com.inet.grid.data.impl.SearchResultDTO;

import javax.naming.NamingException;

import org.gridgain.grid.Grid;
import org.gridgain.grid.GridException;
import org.gridgain.grid.GridJobAdapter;
import org.gridgain.grid.logger.GridLogger;
import org.gridgain.grid.resources.GridInstanceResource;
import org.gridgain.grid.resources.GridLoggerResource;

/**
 *Map/Reduce job for executing search on grid node.
 * 
 * 
 */
public class SearchDataMapredJob extends GridJobAdapter<SearchResultDTO> {

  private static final long serialVersionUID = -534158018735848687L;

  @GridLoggerResource
  private GridLogger log = null;
  
  @GridInstanceResource
  private Grid grid = null;
  
  /**
   * job parameters
   */
  private SearchParamDTO param;

  /**
   * Default constructor.
   * 
   * @param param - job parameters( query text)
   */
  public SearchDataMapredJob(SearchParamDTO param) {
    this.param = param;
  }

  @Override
  public SearchResultDTO execute() throws GridException {
    // The strategy comes from the executing node's "grid.node.strategy" attribute.
    GridDataStrategy strategy = grid.getLocalNode().getAttribute("grid.node.strategy");
    SearchResultDTO dto = null;
    try {
      // A null or empty moresearch array selects the overload without it; otherwise the query text
      // comes first and moresearch is passed before paging.
      if(param.getMoresearch() == null || param.getMoresearch().length == 0){
        // startAt and maxResult are passed through unchanged for paging.
        dto = strategy.getFacadeFX().search(param.getApplication(), param.getLanguage(), param.getContent(), param.getStartAt(), param.getMaxResult());
      } else {
        dto = strategy.getFacadeFX().search(param.getContent(), param.getApplication(), param.getLanguage(), param.getMoresearch(), param.getStartAt(), param.getMaxResult());
      }
    } catch (NamingException e) {
      log.error(e.getMessage(), e);
    } catch (EJBException e) {
      log.error(e.getMessage(), e);
    }
    // An empty SearchResultDTO stands in for a null result or a logged failure, so reducers never
    // receive null.
    return dto==null? new SearchResultDTO() : dto;
  }

}
