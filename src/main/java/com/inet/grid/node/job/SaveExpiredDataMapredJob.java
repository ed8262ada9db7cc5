/*
 * Saves content through the six-argument facade save, passing two timestamps, and counts the item
 * on the executing node when the facade returns a non-null result. Naming-lookup and EJB errors
 * are logged and produce an empty string.
 */
package com.inet.grid.node.job;

import com.inet.base.ejb.exception.EJBException;
import com.inet.grid.data.impl.SaveExpiredParamDTO;

import java.util.Date;

import javax.naming.NamingException;

import org.gridgain.grid.Grid;
import org.gridgain.grid.GridJobAdapter;
import org.gridgain.grid.logger.GridLogger;
import org.gridgain.grid.resources.GridInstanceResource;
import org.gridgain.grid.resources.GridLoggerResource;

/**
 * Job's class for executing save expired method in facade of data grid node.
 * 
 * 
 */
public class SaveExpiredDataMapredJob extends GridJobAdapter<String> {

  private static final long serialVersionUID = 6474565534080760492L;

  @GridLoggerResource
  private GridLogger log = null;
  
  @GridInstanceResource
  private Grid grid = null;
  
  /**
   * job parameters
   */
  protected SaveExpiredParamDTO param;

  /**
   * Default constructor.
   * 
   * @param param - job parameters( content uuid)
   */
  public SaveExpiredDataMapredJob(SaveExpiredParamDTO param) {
    this.param = param;
  }

  @Override
  public String execute() {
    GridDataStrategy strategy = grid.getLocalNode().getAttribute("grid.node.strategy");
    String result = null;
    try {
      // Both dates are created here at run time, moments apart, and no date is read from the
      // parameter. The expiry passed to the facade is therefore about the same instant as the save
      // time.
      result = strategy.getFacadeFX().save(param.getApplication(), param.getUuid(), new Date(), new Date(),  param.getContent(), param.getFormat());
      if(result != null){
        strategy.increased(grid.getLocalNode().getId().toString(), 1);
      }
    } catch (EJBException e) {
      log.error(e.getMessage(), e);
    } catch (NamingException e) {
      log.error(e.getMessage(), e);
    }
    return result == null? "" : result;
  }

}
