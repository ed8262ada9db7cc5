package com.inet.grid.business;

import com.inet.base.ejb.exception.EJBException;
import com.inet.base.logging.INetLogger;
import com.inet.grid.core.Application;
import com.inet.grid.data.ContentDTO;
import com.inet.grid.data.DataFormat;
import com.inet.grid.data.impl.CopyParamDTO;
import com.inet.grid.data.impl.ExpiredParamDTO;
import com.inet.grid.data.impl.IndexerParamDTO;
import com.inet.grid.data.impl.QueryParamDTO;
import com.inet.grid.data.impl.SaveExpiredParamDTO;
import com.inet.grid.data.impl.SaveParamDTO;
import com.inet.grid.data.impl.SearchParamDTO;
import com.inet.grid.data.impl.SearchResultDTO;
import com.inet.grid.data.impl.UpdateParamDTO;
import com.inet.grid.data.impl.UploadParamDTO;
import com.inet.grid.master.ClusterUploadTask;
import com.inet.grid.master.CopyDataTask;
import com.inet.grid.master.DeleteDataTask;
import com.inet.grid.master.ExpiredDataTask;
import com.inet.grid.master.FindNodeTask;
import com.inet.grid.master.IndexerDataTask;
import com.inet.grid.master.QueryDataTask;
import com.inet.grid.master.SaveDataTask;
import com.inet.grid.master.SaveExpiredDataTask;
import com.inet.grid.master.SearchDataTask;
import com.inet.grid.master.SearchUploadTask;
import com.inet.grid.master.TransformDataTask;
import com.inet.grid.master.TransformHTMLTask;
import com.inet.grid.master.UpdateDataTask;
import com.inet.grid.node.job.GridDataStrategy;
import com.inet.magic.service.IndexerServiceManagement;
import com.inet.search.core.extraction.ExtractionException;
import com.inet.search.metadata.PaperworkHeaderDTO;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Date;
import java.util.UUID;

import javax.ejb.Stateless;
import javax.naming.NamingException;

import org.gridgain.grid.GridException;
import org.gridgain.grid.GridFactory;
import org.gridgain.grid.GridTask;
import org.jboss.annotation.ejb.Depends;

/**
 * Stateless bean that runs the grid tasks for the documents of the application {@link Application#IWEBOS}. They are
 * indexed and searched as paperwork, in an index of their own: the author, title and format of a search are matched
 * against the author, subject and type of the indexed headers.
 */
@Stateless
public class GridFacadeSLBean implements GridFacadeSL, GridFacadeRemoteSL {

	/**
	 * The application key of the documents: the indexer's paperwork application, with the index of iwebos.
	 */
	public static final String APPLICATION = "paperwork:" + Application.IWEBOS;

	/**
	 * Logger.
	 */
	private static INetLogger logger = INetLogger.getLogger(GridFacadeSLBean.class);

	/**
	 * JBoss internal.
	 */
	private IndexerServiceManagement serviceIndexer;

	/**
	 * Setter for JBoss internal.
	 *
	 * @param service the {@link com.inet.magic.service.IndexerServiceManagement}
	 */
	@Depends("inet:service=ServiceIndexer")
	public void setServiceIndexer(IndexerServiceManagement service) {
		this.serviceIndexer = service;
	}

	/**
	 * Runs a task on the grid.
	 */
	private <T, R> R execute(GridTask<T, R> task, T param) throws EJBException {
		try {
			// get() blocks until the task has finished on the grid; a GridException becomes an
			// EJBException that names the task class.
			return GridFactory.getGrid().execute(task, param).get();
		} catch (GridException e) {
			throw new EJBException("The grid task " + task.getClass().getSimpleName() + " failed", e);
		}
	}

	/**
	 * @return the node that holds the document, or null
	 */
	private UUID findNode(String uuid) throws EJBException {
		// Null when no node holds the document; update and index put that null into their task
		// params as it is.
		return execute(new FindNodeTask(), new QueryParamDTO(uuid));
	}

	/**
	 * The size that the node holding the document gives; -1 also if the grid fails, which is logged.
	 */
	public Long existed(String uuid) {
		try {
			UUID node = findNode(uuid);
			if (node == null) {
				return -1L;
			}
			// The node's strategy attribute gives that node's facade, so the size comes from the
			// node that holds the document.
			GridDataStrategy strategy = GridFactory.getGrid().getNode(node).getAttribute("grid.node.strategy");
			return strategy.getFacadeFX().existed(uuid);
		} catch (EJBException e) {
			logger.error(e.getMessage(), e);
		} catch (NamingException e) {
			// A NamingException from reaching the node's facade is logged and answered like a
			// missing document, with -1.
			logger.error(e.getMessage(), e);
		}
		return -1L;
	}

	/**
	 * @param format matched against the type of the indexed headers
	 */
	public SearchResultDTO search(String query, String userName, String title, String format, int firstResult, int maxResults) throws EJBException {
		// The filters go serialized in the header: user name as author, title as subject, format
		// as type.
		return execute(new SearchDataTask(), new SearchParamDTO(APPLICATION, null, query, header(userName, title, format), null, firstResult, maxResults));
	}

	/**
	 * The text of the content is searched for besides the query.
	 *
	 * @param extension the extension of the content, which picks the text extractor
	 */
	public SearchResultDTO search(String query, String userName, String title, byte[] content, String extension, int firstResult, int maxResults) throws EJBException {
		try {
			// The extension picks the provider, whose extractor turns the bytes into plain text.
			String text = serviceIndexer.getEngine().getProvider(extension).getExtractor().extractText(content);
			// The extracted text is joined to the query with a space, and the format filter is
			// dropped by passing null.
			return search(query + " " + text, userName, title, null, firstResult, maxResults);
		} catch (ExtractionException e) {
			throw new EJBException("Could not extract the text of the content", e);
		}
	}

	/**
	 * @return a serialized paperwork header with the author, subject and type
	 */
	private static byte[] header(String author, String subject, String type) throws EJBException {
		PaperworkHeaderDTO header = new PaperworkHeaderDTO();
		header.setAuthor(author);
		header.setSubject(subject);
		header.setType(type);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The stream is closed before toByteArray, which flushes its buffer, so the serialized
		// header is complete when read.
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(header);
		} catch (IOException e) {
			throw new EJBException("Could not write the search header", e);
		}
		return bytes.toByteArray();
	}

	public ContentDTO loadContent(String uuid) throws EJBException {
		return execute(new QueryDataTask(), new QueryParamDTO(uuid));
	}

	public ContentDTO loadContent(String uuid, DataFormat format) throws EJBException {
		return execute(new TransformDataTask(), new QueryParamDTO(uuid, format));
	}

	public ContentDTO fastHTML(String uuid) throws EJBException {
		return execute(new TransformHTMLTask(), new QueryParamDTO(uuid));
	}

	public void delete(String uuid) throws EJBException {
		execute(new DeleteDataTask(), new QueryParamDTO(uuid));
	}

	public int expired(Date startTime) throws EJBException {
		return execute(new ExpiredDataTask(), new ExpiredParamDTO(startTime));
	}

	public String update(String uuid, byte[] content) throws EJBException {
		// findNode runs first; a document that no node holds gives a null node in the param.
		return execute(new UpdateDataTask(), new UpdateParamDTO(findNode(uuid), uuid, content));
	}

	public String save(String id, byte[] content) throws EJBException {
		// Without a format the document is stored as UNKNOWN.
		return save(id, content, DataFormat.UNKNOWN);
	}

	public String save(String id, byte[] content, DataFormat format) throws EJBException {
		// Every saved document gets the application key APPLICATION, which ties it to the
		// paperwork index of iwebos.
		return execute(new SaveDataTask(), new SaveParamDTO(APPLICATION, id, content, format));
	}

	/**
	 * The document expires at once: the next {@link #expired(Date)} deletes it.
	 */
	public String saveExpired(String id, byte[] content, DataFormat format) throws EJBException {
		return execute(new SaveExpiredDataTask(), new SaveExpiredParamDTO(APPLICATION, id, content, format));
	}

	/**
	 * Indexes the stored document.
	 *
	 * @param content the serialized paperwork header of the document
	 */
	public String index(String uuid, byte[] content) throws EJBException {
		return execute(new IndexerDataTask(), new IndexerParamDTO(findNode(uuid), uuid, content));
	}

	/**
	 * Indexes the content on the node that holds the document, or on the best node; the title travels in the
	 * metadata, a serialized paperwork header.
	 */
	public String index(String uuid, String title, byte[] content, byte[] metadata, DataFormat format) throws EJBException {
		// Unlike the two-argument index, this one sends the content, the application and the
		// format along with the header.
		return execute(new IndexerDataTask(), new IndexerParamDTO(findNode(uuid), uuid, metadata, content, APPLICATION, format));
	}

	public String upload(byte[] content) throws EJBException {
		return execute(new ClusterUploadTask(), new UploadParamDTO(content));
	}

	/**
	 * @param compress true to get the content compressed with GZIP
	 */
	public byte[] upload(String uuid, boolean compress) throws EJBException {
		return execute(new SearchUploadTask(), new UploadParamDTO(uuid, compress));
	}

	public byte[] upload(String uuid) throws EJBException {
		return execute(new SearchUploadTask(), new UploadParamDTO(uuid));
	}

	public String copy(String uuid) throws EJBException {
		return execute(new CopyDataTask(), new CopyParamDTO(uuid));
	}
}
