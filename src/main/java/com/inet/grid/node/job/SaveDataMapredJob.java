/*
 * Stores the job's content on the executing node, stamped with the current time, and returns the
 * facade's string result. A non-null result raises the node's content tally by one. A null result
 * or a logged failure gives an empty string and leaves the tally as it was.
 */
package com.inet.grid.node.job;

import com.inet.base.ejb.exception.EJBException;
import com.inet.grid.data.impl.SaveParamDTO;

import java.util.Date;

import javax.naming.NamingException;

import org.gridgain.grid.Grid;
import org.gridgain.grid.GridJobAdapter;
import org.gridgain.grid.logger.GridLogger;
import org.gridgain.grid.resources.GridInstanceResource;
import org.gridgain.grid.resources.GridLoggerResource;

/**
 * Job's class for executing save method in facade of data grid node.
 * 
 * 
 */
public class SaveDataMapredJob extends GridJobAdapter<String> {

  private static final long serialVersionUID = 2743547596049608515L;

  @GridLoggerResource
  private GridLogger log = null;
  
  @GridInstanceResource
  private Grid grid = null;
  
  /**
   * job parameters
   */
  protected SaveParamDTO param;

  /**
   * Default constructor.
   * 
   * @param param - job parameters( content uuid)
   */
  public SaveDataMapredJob(SaveParamDTO param) {
    this.param = param;
  }

  @Override
  public String execute() {
    GridDataStrategy strategy = grid.getLocalNode().getAttribute("grid.node.strategy");
    String result = null;
    try {
      // The date is taken on the executing node when the job runs, not when the job was created.
      result = strategy.getFacadeFX().save(param.getApplication(), param.getUuid(), new Date(), param.getContent(), param.getFormat());
      if(result != null){
        strategy.increased(grid.getLocalNode().getId().toString(), 1);
      }
    } catch (EJBException e) {
      log.error(e.getMessage(), e);
    } catch (NamingException e) {
      log.error(e.getMessage(), e);
    }
    // An empty string means nothing was saved or the call failed.
    return result == null? "" : result;
  }

}
