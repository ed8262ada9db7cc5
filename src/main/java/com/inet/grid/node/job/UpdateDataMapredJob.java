/*
 * A grid job that, when run on a node, reads the node's "grid.node.strategy" attribute and passes
 * the parameter's uuid and content to its facade's update, returning that result. The logger and
 * grid fields are filled by GridGain resource injection before execute runs. EJB and naming errors
 * are logged rather than thrown.
 */
package com.inet.grid.node.job;

import com.inet.base.ejb.exception.EJBException;
import com.inet.grid.data.impl.UpdateParamDTO;

import javax.naming.NamingException;

import org.gridgain.grid.Grid;
import org.gridgain.grid.GridJobAdapter;
import org.gridgain.grid.logger.GridLogger;
import org.gridgain.grid.resources.GridInstanceResource;
import org.gridgain.grid.resources.GridLoggerResource;

/**
 * Служба обновления данных.
 * 
 */
public class UpdateDataMapredJob extends GridJobAdapter<String> {
	/** add serialVersionUID */
	private static final long serialVersionUID = 8289355420956609844L;
	/** Log */
	@GridLoggerResource
	private GridLogger log = null;
	/** grid */
	@GridInstanceResource
	private Grid grid = null;
	/** Параметры для сохранения */
	protected UpdateParamDTO param;

	public UpdateDataMapredJob(UpdateParamDTO param) {
		this.param = param;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.gridgain.grid.GridJob#execute()
	 */
	@Override
	public String execute() {
		GridDataStrategy strategy = grid.getLocalNode().getAttribute("grid.node.strategy");
		String res = null;
		try {
			res = strategy.getFacadeFX().update(param.getUuid(), param.getContent());
		} catch (EJBException e) {
			this.log.error(e.getMessage(), e);
		} catch (NamingException e) {
			this.log.error(e.getMessage(), e);
		}
		// Callers get an empty string, never null, whether the update failed or returned nothing.
		return res == null ? "" : res;
	}

}
