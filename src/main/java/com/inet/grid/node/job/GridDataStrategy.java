package com.inet.grid.node.job;

import com.inet.grid.business.MetaDataInfoSL;
import com.inet.grid.core.GridNodeManager;
import com.inet.grid.core.NodeDataEntry;
import com.inet.grid.upload.UploadFacadeSL;

import java.io.Serializable;
import java.util.Properties;

import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Data grid node class 
 * 
 *
 */
public class GridDataStrategy implements Serializable {

  private static final long serialVersionUID = -6468606854422475996L;
  
  private boolean saveDisabled = false;
  
  private boolean updateDisabled = false;
  
  private boolean deleteDisabled = false;
  
  private boolean searchDisabled = false;
  
  private String securityPrincipal = null;
  
  private String securityCredentials = null;
  
  /**
   * Default provider URL used when none is configured.
   */
  private String providerUrl = "localhost:1099";
  
  private transient InitialContext ctx = null;
  
  /**
   * Special facade for executing method in data grid node.
   */
  private transient MetaDataInfoSL facadeFX = null;
  
  /**
   * Special facade for upload in data grid node.
   */
  private transient UploadFacadeSL uploadUL = null;
  
  /**
   * Default constructor.
   */
  public GridDataStrategy() {
    
  }
  
  /**
   * Initialize naming context by configuration.
   */
  public void init() throws NamingException{
    // Runs only once per instance; a failed lookup leaves ctx null so the next call tries again.
    if(ctx == null){
      Properties property = new Properties();
      property.setProperty("java.naming.factory.url.pkgs", "org.jboss.naming:org.jnp.interfaces");
      // A principal switches to the login context factory and also sends the credentials; without
      // one the plain factory is used and credentials are ignored.
      if(getSecurityPrincipal() != null){
        property.setProperty("java.naming.security.principal", getSecurityPrincipal());
        property.setProperty("java.naming.security.credentials", getSecurityCredentials());
        property.setProperty("java.naming.factory.initial", "org.jboss.security.jndi.JndiLoginInitialContextFactory");
      } else {
        property.setProperty("java.naming.factory.initial", "org.jnp.interfaces.NamingContextFactory");
      }
      
      property.setProperty("java.naming.provider.url", getProviderUrl());
      try {
        ctx = new InitialContext(property);
      } catch (NamingException e) {
        ctx = null;
        throw e;
      }
    }
  }
  
  /**
   * Initialize and return data grid node facade.
   * 
   * @return facade of data grid node
   * @throws NamingException
   */
  public MetaDataInfoSL getFacadeFX() throws NamingException{
    // The facade is cached after the first successful lookup; a failed lookup leaves it null and
    // is retried on the next call.
    if(facadeFX == null){
      init();
      facadeFX = (MetaDataInfoSL)ctx.lookup("MetaDataInfoSLBean/local");
    }
    return facadeFX;
  }
  
  /**
   * Initialize and return data grid node upload facade.
   * 
   * @return upload facade of data grid node
   * @throws NamingException
   */
  public UploadFacadeSL getFacadeUL() throws NamingException{
    // Cached like facadeFX, with its own lookup under a different name.
    if(uploadUL == null){
      init();
      uploadUL = (UploadFacadeSL)ctx.lookup("UploadFacadeSLBean/local");
    }
    return uploadUL;
  }
  
  /**
   * Node is fully locked.
   * 
   * @return true- node is fully locked
   */
  public boolean isHostLocked(){
    // True only when all four operations are disabled; any one enabled leaves the host unlocked.
    return saveDisabled && updateDisabled && deleteDisabled && searchDisabled;
  }
  
  /**
   * Increase count content in data grid node.
   * 
   * @param nodeId - node Uuid
   * @param count - increase
   */
  public void increased(String nodeId, int count){
    // Reads, changes and writes back the manager entry without locking, so concurrent jobs on one
    // node can lose an update.
    NodeDataEntry item = GridNodeManager.getInstance().getItem(nodeId);
    if(item == null){
      // A node with no entry starts at the given count, e.g. increased(id, 1) creates a count of
      // 1.
      item = new NodeDataEntry(count);
    } else {
      item.setCountItem(item.getCountItem()+count);
    }
    // set new state
    GridNodeManager.getInstance().setItem(nodeId, item);
  }
  
  /**
   * Decrease count of content in data grid node.
   * 
   * @param nodeId - node Uuid
   * @param count - decrease
   */
  public void decreased(String nodeId, int count){
    NodeDataEntry item = GridNodeManager.getInstance().getItem(nodeId);
    if(item == null){
      // A node with no entry is stored with zero, whatever the decrease.
      item = new NodeDataEntry(0);
    } else {
      int _count = item.getCountItem() - count;
      // Clamps at zero, e.g. count 2 minus 5 stores 0.
      if(_count < 0)
        _count = 0;
      item.setCountItem(_count);
    }
    // set new state
    GridNodeManager.getInstance().setItem(nodeId, item);
  }

  public String getSecurityPrincipal() {
    return securityPrincipal;
  }

  public void setSecurityPrincipal(String securityPrincipal) {
    this.securityPrincipal = securityPrincipal;
  }

  public String getSecurityCredentials() {
    return securityCredentials;
  }

  public void setSecurityCredentials(String securityCredentials) {
    this.securityCredentials = securityCredentials;
  }

  public String getProviderUrl() {
    return providerUrl;
  }

  public void setProviderUrl(String providerUrl) {
    this.providerUrl = providerUrl;
  }

  public boolean isSaveDisabled() {
    return saveDisabled;
  }

  public void setSaveDisabled(boolean saveDisabled) {
    this.saveDisabled = saveDisabled;
  }

  public boolean isUpdateDisabled() {
    return updateDisabled;
  }

  public void setUpdateDisabled(boolean updateDisabled) {
    this.updateDisabled = updateDisabled;
  }

  public boolean isDeleteDisabled() {
    return deleteDisabled;
  }

  public void setDeleteDisabled(boolean deleteDisabled) {
    this.deleteDisabled = deleteDisabled;
  }

  public boolean isSearchDisabled() {
    return searchDisabled;
  }

  public void setSearchDisabled(boolean searchDisabled) {
    this.searchDisabled = searchDisabled;
  }
  
}
