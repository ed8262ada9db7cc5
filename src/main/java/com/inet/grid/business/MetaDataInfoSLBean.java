package com.inet.grid.business;

import com.inet.base.ejb.exception.EJBException;
import com.inet.base.service.IOService;
import com.inet.base.service.UUIDGenerator;
import com.inet.grid.data.ContentDTO;
import com.inet.grid.data.DataFormat;
import com.inet.grid.data.impl.SearchResultDTO;
import com.inet.grid.persistence.BigDataInfo;
import com.inet.grid.persistence.MetaDataInfo;
import com.inet.magic.business.MagicRemoteSL;
import com.inet.magic.odf.core.DocumentFormat;
import com.inet.magic.service.IndexerServiceManagement;
import com.inet.search.business.MDBIndexerSL;
import com.inet.search.core.ApplicationContainer;
import com.inet.search.exception.SearchEngineException;
import com.inet.search.metadata.ResultBaseDTO;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.ejb.Stateless;

import org.apache.lucene.search.IndexSearcher;
import org.jboss.annotation.JndiInject;
import org.jboss.annotation.ejb.Depends;

/**
 * Stateless bean that keeps the documents of this grid node. Each document is one serialized {@link MetaDataInfo},
 * its content included, in a file named by its uuid in the folder "data" below the folder named by the system
 * property "grid.data.dir" (default "grid"). Documents are indexed through the indexer service and searched in its
 * indexes, and transformed into HTML by the document transform.
 */
@Stateless
public class MetaDataInfoSLBean implements MetaDataInfoSL, MetaDataInfoRemoteSL {

	/**
	 * The name of the folder setting.
	 */
	public static final String DATA_DIR = "grid.data.dir";

	/**
	 * The highest id given so far; -1 until the stored documents were read.
	 */
	private long lastId = -1;

	/**
	 * JBoss internal.
	 */
	private IndexerServiceManagement serviceIndexer;

	/**
	 * The indexer.
	 */
	private MDBIndexerSL indexerBean;

	/**
	 * The document transform.
	 */
	private MagicRemoteSL magic;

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
	 * JBoss internal.
	 *
	 * @param indexer the {@link com.inet.search.business.MDBIndexerSL}
	 */
	@JndiInject(jndiName = "MDBIndexerSLBean/local")
	public void setIndexer(MDBIndexerSL indexer) {
		this.indexerBean = indexer;
	}

	/**
	 * JBoss internal.
	 *
	 * @param magic the {@link com.inet.magic.business.MagicRemoteSL}
	 */
	@JndiInject(jndiName = "MagicRemoteSLBean/local")
	public void setMagic(MagicRemoteSL magic) {
		this.magic = magic;
	}

	/**
	 * @return the folder of the documents
	 */
	public static File getDataDirectory() {
		// The property is read on every call, so the folder follows the current system property
		// value.
		return new File(System.getProperty(DATA_DIR, "grid"), "data");
	}

	/**
	 * Size of the content, -1 if this node has no document of the uuid.
	 */
	public Long existed(String name) {
		MetaDataInfo info = load(name);
		// The size is the stored content's length in bytes; the whole file is read and
		// deserialized to get it.
		return info == null ? -1L : (long) info.getData().getContent().length;
	}

	/**
	 * @return the content, or null if this node has no document of the uuid
	 */
	public ContentDTO loadContent(String name) throws EJBException {
		MetaDataInfo info = load(name);
		return info == null ? null : new ContentDTO(info.getData().getContent(), info.getFormat());
	}

	/**
	 * Gives the content in its own format as it is, and in HTML through the document transform.
	 *
	 * @return the content in the format, or null if this node has no document of the uuid
	 */
	public ContentDTO loadContent(String name, DataFormat format) throws EJBException {
		MetaDataInfo info = load(name);
		if (info == null) {
			return null;
		}
		DataFormat stored = info.getFormat();
		// Same format: the stored bytes are returned as they are, without the transform.
		if (stored == format) {
			return new ContentDTO(info.getData().getContent(), format);
		}
		// HTML is the only format another format can be turned into; any other target is an error.
		if (format != DataFormat.HTML) {
			throw new EJBException("A " + stored + " document can not be given as " + format, null);
		}
		ByteArrayOutputStream html = new ByteArrayOutputStream();
		// The stored format's name, MIME type and extension describe the content to the transform,
		// which writes HTML into the buffer.
		magic.transform(html, info.getData().getContent(), new DocumentFormat(stored.name(), stored.getMime(), stored.getExtension()));
		return new ContentDTO(html.toByteArray(), DataFormat.HTML);
	}

	/**
	 * @return the content as HTML, or null if this node has no document of the uuid
	 */
	public ContentDTO fastHTML(String name) throws EJBException {
		return loadContent(name, DataFormat.HTML);
	}

	/**
	 * @return the document, or null if this node has none of the uuid
	 */
	public MetaDataInfo load(String name) {
		File file = new File(getDataDirectory(), name);
		// A name that is not a plain file, such as a folder or a missing entry, gives null instead
		// of an error.
		return file.isFile() ? (MetaDataInfo) IOService.getObject(IOService.readToBytes(file), MetaDataInfo.class) : null;
	}

	public int count() {
		// list() gives null while the folder does not exist, counted as 0; every entry in the
		// folder counts.
		String[] names = getDataDirectory().list();
		return names == null ? 0 : names.length;
	}

	/**
	 * @return 1, or 0 if this node has no document of the uuid
	 */
	public synchronized int delete(String name) throws EJBException {
		MetaDataInfo info = load(name);
		// The file is deleted before the index entry; if the file can not be deleted, the index is
		// left alone and 0 is returned.
		if (info == null || !new File(getDataDirectory(), name).delete()) {
			return 0;
		}
		// The index entry is removed by the document's application name and its uuid.
		indexerBean.delete(info.getName(), name);
		return 1;
	}

	/**
	 * Deletes the documents whose expiry time is not after the start time.
	 */
	public synchronized int expired(Date startTime) throws EJBException {
		int count = 0;
		for (MetaDataInfo info : query(new MetaDataInfo())) {
			// Documents without an expiry time never expire; one whose expiry time equals the
			// start time is deleted.
			if (info.getExpired() != null && !info.getExpired().after(startTime)) {
				// delete is synchronized too; this thread already holds the monitor, so the call
				// re-enters it.
				count += delete(info.getUuid());
			}
		}
		return count;
	}

	/**
	 * @return the uuid, or null if this node has no document of the uuid
	 */
	public synchronized String update(String name, byte[] content) throws EJBException {
		MetaDataInfo info = load(name);
		// The stored expiry time is kept; only the content is replaced.
		return info == null ? null : update(name, info.getExpired(), content);
	}

	/**
	 * @return the uuid, or null if this node has no document of the uuid
	 */
	public synchronized String update(String name, Date expired, byte[] content) throws EJBException {
		MetaDataInfo info = load(name);
		if (info == null) {
			return null;
		}
		// The id, name, uuid, description, format and creation time stay as stored.
		info.setExpired(expired);
		info.setData(new BigDataInfo(content));
		return update(info).getUuid();
	}

	public String save(String name, String uuid, byte[] content) throws EJBException {
		// The creation time is now, with no expiry, no description and the format UNKNOWN.
		return save(name, uuid, new Date(), content);
	}

	public String save(String name, String uuid, Date created, byte[] content) throws EJBException {
		return save(name, uuid, created, content, DataFormat.UNKNOWN);
	}

	public String save(String name, String uuid, Date created, byte[] content, DataFormat format) throws EJBException {
		return save(name, uuid, created, null, content, format);
	}

	public String save(String name, String uuid, Date created, Date expired, byte[] content, DataFormat format) throws EJBException {
		return save(name, uuid, null, created, expired, content, format);
	}

	/**
	 * @param name the application of the document
	 */
	public String save(String name, String uuid, String description, Date created, Date expired, byte[] content, DataFormat format) throws EJBException {
		MetaDataInfo info = new MetaDataInfo();
		info.setName(name);
		info.setUuid(uuid);
		info.setDescription(description);
		info.setCreated(created);
		info.setExpired(expired);
		info.setFormat(format);
		info.setData(new BigDataInfo(content));
		// save gives the document a new id; the uuid stays the caller's.
		return save(info).getUuid();
	}

	/**
	 * @return the uuid of the copy, or null if this node has no document of the uuid
	 */
	public String copy(String name) throws EJBException {
		// The copy gets a freshly generated uuid.
		return copy(name, UUIDGenerator.getUUID());
	}

	/**
	 * @return the new uuid, or null if this node has no document of the uuid
	 */
	public synchronized String copy(String name, String newName) throws EJBException {
		MetaDataInfo info = load(name);
		if (info == null) {
			return null;
		}
		// Only the uuid changes, and save gives the copy a new id, so the original keeps its file
		// and its id.
		info.setUuid(newName);
		return save(info).getUuid();
	}

	/**
	 * Indexes the content stored under the uuid in the index of its application.
	 *
	 * @param uuid the uuid of the document
	 * @param header the serialized header of the document
	 * @return the uuid, or null if this node has no document of the uuid
	 */
	public String indexer(String uuid, byte[] header) throws EJBException {
		MetaDataInfo info = load(uuid);
		// The application stored as the document's name picks the index, and the stored format
		// picks the extractor.
		return info == null ? null : indexer(info.getName(), uuid, info.getData().getContent(), header, info.getFormat());
	}

	/**
	 * Indexes a content in the index of an application.
	 *
	 * @param application the application
	 * @param uuid the uuid of the document
	 * @param content the content
	 * @param header the serialized header of the document
	 * @param format the format of the content, which picks the text extractor
	 * @return the uuid
	 */
	public String indexer(String application, String uuid, byte[] content, byte[] header, DataFormat format) throws EJBException {
		// The format's extension picks the extractor, so UNKNOWN goes in as "unk".
		indexerBean.index(header, content, format.getExtension(), application);
		return uuid;
	}

	/**
	 * Searches the index of an application without a header.
	 */
	public SearchResultDTO search(String application, String language, String query, int firstResult, int maxResults) throws EJBException {
		// The overload called takes the query first and the application second, the reverse of
		// this method's order.
		return search(query, application, language, null, firstResult, maxResults);
	}

	/**
	 * Searches the index of an application with the application's query.
	 *
	 * @param query the query text
	 * @param application the application
	 * @param language the language of the query, null for the standard analyzer
	 * @param header the serialized header whose filled fields the hits must match, or null
	 * @return the hits from firstResult on, at most maxResults, with the number of all hits
	 */
	public SearchResultDTO search(String query, String application, String language, byte[] header, int firstResult, int maxResults) throws EJBException {
		ApplicationContainer container = serviceIndexer.getEngine().getApplication(application);
		// An application the engine does not know is an error, while a known one without an index
		// folder gives an empty result.
		if (container == null) {
			throw new EJBException("There is no index for the application " + application, null);
		}
		List<ResultBaseDTO> result = new ArrayList<ResultBaseDTO>();
		File directory = IndexerServiceManagement.getIndexDirectory(application);
		if (!directory.exists()) {
			// nothing is indexed yet
			return new SearchResultDTO(firstResult, 0, result);
		}
		try {
			IndexSearcher searcher = new IndexSearcher(directory.getPath());
			try {
				int hits = container.getQuery().search(result, searcher, serviceIndexer.getEngine().getAnalyzer(language), header, query, firstResult, maxResults);
				return new SearchResultDTO(firstResult, hits, result);
			} finally {
				// The searcher is closed also when the search throws.
				searcher.close();
			}
		} catch (IOException e) {
			throw new EJBException("Could not search the index of " + application, e);
		} catch (SearchEngineException e) {
			throw new EJBException("Could not search the index of " + application, e);
		}
	}

	/**
	 * Stores a document under its uuid with a new id; a document of the same uuid is replaced.
	 */
	public synchronized MetaDataInfo save(MetaDataInfo object) throws EJBException {
		// The first save scans every stored document for the highest id; later saves count up from
		// the kept value.
		if (lastId < 0) {
			lastId = 0;
			for (MetaDataInfo info : query(new MetaDataInfo())) {
				lastId = Math.max(lastId, info.getId());
			}
		}
		// Example: stored ids 3 and 7 give the next document the id 8.
		object.setId(++lastId);
		return update(object);
	}

	public synchronized void delete(long id) throws EJBException {
		// The document is found by reading every stored document and comparing ids.
		MetaDataInfo info = load(id);
		if (info != null) {
			delete(info.getUuid());
		}
	}

	/**
	 * Stores a document under its uuid.
	 */
	public synchronized MetaDataInfo update(MetaDataInfo object) throws EJBException {
		File directory = getDataDirectory();
		// mkdirs makes the folder on the first store; its result is not checked, as it is false
		// for a folder that exists.
		directory.mkdirs();
		// The file is named by the uuid, so a stored document of the same uuid is overwritten.
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(directory, object.getUuid())))) {
			out.writeObject(object);
		} catch (IOException e) {
			throw new EJBException("Could not store the document " + object.getUuid(), e);
		}
		return object;
	}

	/**
	 * @return the document, or null if this node has none of the id
	 */
	public MetaDataInfo load(long id) throws EJBException {
		for (MetaDataInfo info : query(new MetaDataInfo())) {
			if (info.getId() == id) {
				return info;
			}
		}
		return null;
	}

	/**
	 * @return the documents, ordered by uuid, whose name, uuid, description and format equal those the example has
	 */
	public List<MetaDataInfo> query(MetaDataInfo exemple) throws EJBException {
		List<MetaDataInfo> list = new ArrayList<MetaDataInfo>();
		String[] names = getDataDirectory().list();
		if (names != null) {
			// Each file is named by its document's uuid, so sorting the names orders the result by
			// uuid.
			Arrays.sort(names);
			for (String name : names) {
				MetaDataInfo info = load(name);
				// A null field in the example matches anything, so new MetaDataInfo() matches
				// every document.
				if (matches(exemple.getName(), info.getName()) && matches(exemple.getUuid(), info.getUuid())
						&& matches(exemple.getDescription(), info.getDescription()) && matches(exemple.getFormat(), info.getFormat())) {
					list.add(info);
				}
			}
		}
		return list;
	}

	public List<MetaDataInfo> query(MetaDataInfo exemple, int firstResult, int maxResult) throws EJBException {
		List<MetaDataInfo> list = query(exemple);
		// Both ends are clamped to the size: with 10 documents, firstResult 8 and maxResult 5 give
		// items 8 and 9, and firstResult 12 gives an empty list.
		return list.subList(Math.min(firstResult, list.size()), Math.min(firstResult + maxResult, list.size()));
	}

	private static boolean matches(Object example, Object value) {
		// equals is called on the example, so a null field of a stored document fails only a
		// non-null example field.
		return example == null || example.equals(value);
	}
}
