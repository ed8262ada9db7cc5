/*
 * Keeps a tag's token index as a tree of TreeNode files: node 0 is the root held in currentIndex,
 * and other nodes are numbered from fileCounter and fetched through getIndex. storeIndex and
 * removeIndex change the in-memory map at once but only queue the disk work in the static
 * writeCache, keyed by file path, so a newer action for a file replaces an older one. Queued
 * actions run on timeout, at shutdown or before maintenance mode. A root grown past
 * TreeNode.MAX_ENTRIES is split into two numbered nodes under a new inner root, and listeners are
 * told after each add or remove.
 */
package com.inet.search.index;

import com.inet.cache.CacheTimeoutListener;
import com.inet.cache.MemoryStoreMap;
import com.inet.cache.shutdown.ShutdownFinalizer;
import com.inet.cache.shutdown.ShutdownManager;
import com.inet.lib.io.FastBufferedInputStream;
import com.inet.lib.io.FastBufferedOutputStream;
import com.inet.lib.io.FastByteArrayOutputStream;
import com.inet.lib.json.Bon;
import com.inet.lib.json.Json;
import com.inet.logging.LogManager;
import com.inet.persistence.MaintenanceMode;
import com.inet.persistence.MaintenanceModeListener;
import com.inet.search.SearchTag;
import com.inet.search.command.SearchCondition.SearchTermOperator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

class PersistentTagIndex<ID> extends TagIndex<ID> {
	private static final String FILENAME = "index.data";

	private static final String FORMAT_VERSION = "2";

	private static final String VERSION = "version";

	private static final String DATATYPE = "datatype";

	private static final String ID_DATATYPE = "iddatatype";

	private static final String FILECOUNTER = "filecounter";

	private static final char BRANCH = 'B';

	private static final char LEAF = 'L';

	private static final Bon bon = new Bon();

	private static final MemoryStoreMap<String, PersistAction> writeCache = new MemoryStoreMap<>();

	static {
		// Queued actions run from the timeout listener below; until then a put for the same path
		// replaces the queued action, so each file is written once with its latest state.
		writeCache.setTimeout(10, true);
		writeCache.addTimeoutListener(new CacheTimeoutListener() {
			public void persist(String key, PersistAction action) {
				try {
					action.execute();
				} catch (IOException e) {
					// A failed write is only logged; the nodes in memory stay as they are.
					LogManager.getConfigLogger().error(e);
				}
			}

			/**
			 * @see CacheTimeoutListener#timeout(Object, Object)
			 */
			@Override
			public void timeout(Object key, Object value) {
				persist((String) key, (PersistAction) value);
			}
		});
		// persist last changes during shutdown
		ShutdownManager.add(new ShutdownFinalizer() {
			@Override
			public void onShutdown() {
				// Runs every pending action so changes still waiting for their timeout reach the
				// disk before the process ends.
				flushWriteCache();
			}
		});
		// persist last changes before switching to maintance mode
		MaintenanceMode.addListener(new MaintenanceModeListener() {
			@Override
			public void shutdown() {
				flushWriteCache();
			}
		});
	}

	/**
	 * One pending disk operation, either writing or deleting a node file or writing index.data,
	 * queued in writeCache and run later.
	 */
	private static abstract class PersistAction {

		/**
		 * @throws IOException if the action could not be performed
		 */
		abstract void execute() throws IOException;
	}

	/**
	 * Java class of the tokens (Integer, String or Long) from resolveDataType, passed to the node
	 * readers.
	 */
	private final Class<?> dataType;

	/**
	 * Supplies the id type and is asked to reindex when a node cannot be found.
	 */
	private final IndexSearchEngine<ID> engine;

	/** The loaded indexes. */
	private final Map<Integer, TreeNode> indexes;

	/**
	 * Last number handed to a node file; each split takes the next numbers, and the value is saved
	 * in index.data so numbers are not reused after a restart.
	 */
	private AtomicInteger fileCounter = new AtomicInteger();

	/**
	 * Null when no rootDir was given; every persistence method returns early in that case.
	 */
	private File indexDir;

	private TreeNode currentIndex;

	/**
	 * True once the index data is known to be complete, either read from disk with matching
	 * version and types or after finishIndexing; isNew reports its inverse.
	 */
	private boolean loaded;

	/**
	 * Listeners keyed by the exact token, for Equals and KeyEquals; created lazily.
	 */
	private ConcurrentHashMap<Comparable<?>, List<SearchResultListener<ID>>> tokenListeners;

	/**
	 * Listeners keyed by a ListenerKey of token and operator, for all other operators; created
	 * lazily.
	 */
	private ConcurrentHashMap<ListenerKey, List<SearchResultListener<ID>>> conditionListeners;

	/**
	 * Full constructor with persistence.
	 * 
	 * @param engine The engine for reindexing
	 * @param rootDir The parent folder to cache the index or null if no persistence should be used
	 * @param tag The tag to store
	 * @throws IOException if the index directory could not be created
	 */
	PersistentTagIndex(IndexSearchEngine<ID> engine, File rootDir, SearchTag tag) throws IOException {
		super(tag);
		// Relies on getDataType from the tag that super has just stored.
		dataType = resolveDataType();
		this.engine = engine;
		if (rootDir != null) {
			initDirectory(rootDir);
			Files.createDirectories(indexDir.toPath());
			// getIndex reloads any node that is not in this map from its file.
			MemoryStoreMap<Integer, TreeNode> storeMap = new MemoryStoreMap<>();
			storeMap.setTimeout(60 * 15, true);
			this.indexes = storeMap;
			try (InputStream in = new FileInputStream(new File(indexDir, FILENAME))) {
				Properties properties = new Json().fromJson(in, Properties.class);
				// Stored data is reused only when format version, tag data type and the simple
				// name of the id type all match; an index written with Integer ids is discarded
				// once the engine uses String ids.
				loaded = FORMAT_VERSION.equals(properties.getProperty(VERSION))
						&& Objects.equals(properties.getProperty(DATATYPE), getDataType().toString())
						&& Objects.equals(properties.getProperty(ID_DATATYPE), engine.getIdType().getSimpleName());
				if (loaded) {
					int lastFile = Integer.parseInt(properties.getProperty(FILECOUNTER));
					// Restoring the counter keeps new splits from overwriting existing node files.
					fileCounter.set(lastFile);
					currentIndex = loadIndex(0);
				}
			} catch (Throwable e) {
				// any exception => reindex
				loaded = false;
			}
			// currentIndex stays null when index.data is missing or does not match or node 0
			// cannot be read; an empty leaf root is then started, the counter reset and isNew
			// returns true.
			if (currentIndex == null) {
				// the index data seems to be corrupted => reindex
				loaded = false;
				fileCounter.set(0);
				currentIndex = new LeafIndex<>();
				storeIndex(0, currentIndex);
			}
		} else {
			// no persitence used => no loading, new temporary index
			this.indexes = new HashMap<>();
			// Without a directory the index starts empty and lives only in the HashMap.
			currentIndex = new LeafIndex<>();
			loaded = false;
		}
	}

	void initDirectory(File rootDir) {
		// Each tag gets its own subdirectory under rootDir, named by the tag's toString.
		indexDir = new File(rootDir, getTag().toString());
	}

	@Override
	protected boolean isNew() {
		return !loaded;
	}

	/**
	 * Load an index from disk
	 * 
	 * @param index the number of the index to load
	 * @return the index or null if this index does not exists or an error occurred
	 */
	@Nullable
	private TreeNode loadIndex(Integer index) {
		// A node file is "<number>.idx": one marker byte, then the node's data read by the node's
		// own Bon reader.
		File file = new File(indexDir, index + ".idx");
		if (file.exists()) {
			try (InputStream fin = new FastBufferedInputStream(new FileInputStream(file), 16384)) {
				// Any first byte other than LEAF is read as an inner node.
				if (fin.read() == LEAF) {
					return new LeafIndex<>(bon, fin, engine.getIdType(), dataType);
				}
				return new InnerNode<>(this, bon, fin, dataType);
			} catch (Throwable fnf) {
				LogManager.getConfigLogger().error(fnf);
			}
		}
		return null;
	}

	void storeIndex(Integer index, TreeNode treeNode) {
		// The map is updated first so searches see the new node before its file is written;
		// without a directory only the map holds it.
		indexes.put(index, treeNode);
		if (indexDir == null) {
			return;
		}
		String path = getFilePath(index + ".idx");
		// The action keeps the node reference, so it writes the node as it is when the action
		// runs, not as it was at this call.
		PersistAction action = new PersistAction() {

			@Override
			void execute() throws IOException {
				indexDir.mkdirs();
				try (OutputStream f = new FastBufferedOutputStream(new FileOutputStream(path), 16384)) {
					f.write(treeNode.getClass() == LeafIndex.class ? LEAF : BRANCH);
					treeNode.write(bon, f);
				}
			}
		};
		// Replaces any pending write or delete for the same file.
		writeCache.put(path, action);
	}

	void removeIndex(Integer index) {
		indexes.remove(index);
		if (indexDir == null) {
			return;
		}
		String path = getFilePath(index + ".idx");

		PersistAction action = new PersistAction() {

			@Override
			void execute() throws IOException {
				new File(path).delete();
			}
		};
		// Also replaces a pending write, so a node stored and then removed before the flush is
		// never written.
		writeCache.put(path, action);
	}

	/**
	 * Get an index file
	 * 
	 * @param index the index to get
	 * @return the index. Never null.
	 */
	@Nonnull
	TreeNode getIndex(Integer index) {
		// Looks in the map first, then in the node file, and caches whatever it finds.
		TreeNode node = indexes.get(index);
		if (node == null) {
			if (indexDir != null) {
				node = loadIndex(index);
			}
			if (node == null) {
				// A missing or unreadable node means the tree is incomplete, so a reindex is
				// started and an empty leaf is cached in its place so the search can go on.
				engine.reIndexAsync();
				node = new LeafIndex<>();
			}
			indexes.put(index, node);
		}
		return node;
	}

	/**
	 * Each half gets the next counter number and its write is queued, and the node reference is
	 * cleared so the caller keeps only the ids; with fileCounter at 4 the halves become 5 and 6.
	 * When loaded, index.data is rewritten so the stored counter covers the new numbers.
	 */
	void flushBatch(IndexBatch batch) {
		if (batch.firstIndex != null) {
			batch.firstId = fileCounter.incrementAndGet();
			storeIndex(batch.firstId, batch.firstIndex);
			batch.firstIndex = null;
		}
		if (batch.secondIndex != null) {
			batch.secondId = fileCounter.incrementAndGet();
			storeIndex(batch.secondId, batch.secondIndex);
			batch.secondIndex = null;
		}
		if (loaded) {
			finishIndexing();
		}
	}

	@Override
	protected void searchToken(@Nonnull Object token, SearchTermOperator operator, SearchResultHolder<ID, ?> result) {
		Object startToken = null;
		String keyWord = null;
		try {
			switch (operator) {
			// keyWord keeps the raw token text for the result, while startToken is the token
			// converted to the index type.
			case KeyEquals:
				keyWord = String.valueOf(token);
				startToken = convertValue(token);
				break;
			default:
				keyWord = String.valueOf(token);
				switch (getDataType()) {
				// For map types the condition is first run on the index from getTokenIndex to
				// collect matching values, and each value is then looked up with Equals in this
				// tree.
				case IntegerMap:
				case StringMap:
					// get the ids in the attribute and search these in the index
					SetResultHolder<Object> subResults = new SetResultHolder<>();
					getTokenIndex().search(token, operator, subResults, getTag(), keyWord);
					subResults.freeze();
					for (Comparable c : ((HashSet<Comparable>) subResults.frozenContainer)) {
						currentIndex.search(c, SearchTermOperator.Equals, result, getTag(), keyWord);
					}
					return;
				default:
					startToken = convertValue(token);
					break;
				}
				break;
			case IN:
				String tag = getTag();
				// Each element of the collection is looked up on its own with KeyEquals; for an
				// Integer tag, ["3", 7] looks up 3 and 7.
				operator = SearchTermOperator.KeyEquals;
				for (Object value : (Collection<Object>) token) {
					value = convertValue(value);
					currentIndex.search(value, operator, result, tag, null);
				}
				return;
			case BETWEEN:
			case NOT_BETWEEN:
				// The token is a two-element array of lower and upper bound, and both are
				// converted.
				Object[] tokens = (Object[]) token;
				startToken = new Object[] { convertValue(tokens[0]), convertValue(tokens[1]) };
				break;
			}
		} catch (NumberFormatException e) {
			// A token that cannot be converted, such as "abc" for an Integer tag, cannot match, so
			// nothing is added to the result.
			LogManager.getApplicationLogger().debug(e);
			// can not match if we could not convert the token to the corret token type
			// ignore
			return;
		}
		currentIndex.search(startToken, operator, result, getTag(), keyWord);
	}

	/**
	 * Converts a search token to the type stored in the tree: "42" becomes Integer 42 for an
	 * Integer tag, a value already of the right class is returned as is, and string types use
	 * String.valueOf. Null gives null, and non-numeric text throws NumberFormatException.
	 */
	private Object convertValue(@Nonnull Object token) throws NumberFormatException, IllegalStateException {
		if (token == null) {
			return null;
		}
		Object convertedToken;
		switch (getDataType()) {
		case IntegerMap:
		case Integer:
			if (token.getClass() == Integer.class) {
				convertedToken = token;
			} else {
				convertedToken = Integer.valueOf(String.valueOf(token));
			}
			break;
		case Long:
			if (token.getClass() == Long.class) {
				convertedToken = token;
			} else {
				convertedToken = Long.valueOf(String.valueOf(token));
			}
			break;
		case StringMap:
		case String:
		case ID:
			convertedToken = String.valueOf(token);
			break;
		default:
			throw new IllegalStateException("Unknown data type: " + getDataType());
		}
		return convertedToken;
	}

	private Class<?> resolveDataType() {
		switch (getDataType()) {
		case IntegerMap:
		case Integer:
			return Integer.class;
		case StringMap:
		case String:
		case ID:
			return String.class;
		case Long:
			return Long.class;
		default:
			throw new IllegalStateException("Unknown data type: " + getDataType());
		}
	}

	@Override
	protected void getAllIds(SearchResultHolder<ID, ?> result) {
		currentIndex.collectAll(result, getTag());
	}

	@Override
	protected void addToken(ID id, @Nonnull Comparable<?> token) {
		// insert returns true only when the root changed; only then is the size checked and the
		// root queued for writing.
		if (currentIndex.insert(id, token)) {
			if (currentIndex.size() > TreeNode.MAX_ENTRIES) {
				// The root becomes two numbered nodes and a new inner root that links them around
				// splitKey, still stored as node 0; from a fresh index the halves become 1 and 2.
				IndexBatch newFiles = currentIndex.split();
				flushBatch(newFiles);
				currentIndex = new InnerNode<>(this, newFiles.firstId, newFiles.splitKey, newFiles.secondId);
			}
			storeIndex(0, currentIndex);
		}
		// An inner root reports only a split of a child, not a change in a leaf, so the
		// listeners of the token are told in any case.
		notifyListeners(token);
	}

	@Override
	protected void removeToken(ID id, @Nonnull Comparable<?> token) {
		if (currentIndex.remove(id, token)) {
			storeIndex(0, currentIndex);
		}
		notifyListeners(token);
	}

	@Override
	protected void finishIndexing() {
		// The action reads the counter when it runs, so the stored filecounter is the latest
		// value, not the one at this call.
		loaded = true;
		if (indexDir == null) {
			return;
		}
		String path = getFilePath(FILENAME);
		PersistAction action = new PersistAction() {

			@Override
			void execute() throws IOException {
				FastByteArrayOutputStream bout = new FastByteArrayOutputStream();
				Properties properties = new Properties();
				properties.setProperty(VERSION, FORMAT_VERSION);
				properties.setProperty(DATATYPE, getDataType().toString());
				properties.setProperty(ID_DATATYPE, engine.getIdType().getSimpleName());
				properties.setProperty(FILECOUNTER, String.valueOf(fileCounter.get()));
				// The JSON is built in memory first, so the file is only opened once encoding has
				// succeeded.
				new Json().toJson(properties, bout);
				byte[] data = bout.toByteArray();
				// write the content to the file
				File idxFile = new File(path);
				idxFile.getParentFile().mkdirs();
				try (OutputStream fout = new FileOutputStream(idxFile)) {
					fout.write(data);
				}
			}
		};
		writeCache.put(path, action);
	}

	@Override
	protected Object getMinToken() {
		// First value of a forward iterator is the smallest token; null when the index is empty.
		// getMaxToken below does the same backwards.
		Iterator<Object> it = currentIndex.iterator(true, true, null);
		return it.hasNext() ? it.next() : null;
	}

	@Override
	protected Object getMaxToken() {
		Iterator<Object> it = currentIndex.iterator(false, true, null);
		return it.hasNext() ? it.next() : null;
	}

	@Override
	protected Iterator<Object> createIterator(boolean forward, boolean values, Comparable<?> startsWith) {
		return currentIndex.iterator(forward, values, startsWith);
	}

	/**
	 * Executes and removes all pending write actions.
	 */
	static void flushWriteCache() {
		Iterator<Map.Entry<String, PersistAction>> it = writeCache.entrySet().iterator();
		while (it.hasNext()) {
			PersistAction action = it.next().getValue();
			// Each entry is removed before it runs, so a failing action is logged and dropped, not
			// retried.
			it.remove();
			try {
				if (action != null) {
					action.execute();
				}
			} catch (IOException e) {
				LogManager.getConfigLogger().error(e);
			}
		}
	}

	/**
	 * Returns the path of the given file name inside the index directory.
	 * 
	 * @param fileName the file name
	 * @return the full path
	 */
	private String getFilePath(String fileName) {
		// This path is also the writeCache key; all tag indexes share that cache, and the
		// directory part keeps their keys apart.
		return indexDir.getPath() + File.separatorChar + fileName;
	}

	/**
	 * Notify all listeners that are attached about changes for the specific token.
	 * 
	 * @param token The new token
	 */
	private void notifyListeners(@Nonnull Comparable<?> token) {
		// Token listeners are found by an exact map lookup; condition listeners are each checked
		// with matches, so a listener for GE 10 is told about token 12.
		if (tokenListeners != null) {
			List<SearchResultListener<ID>> list = tokenListeners.get(token);
			if (list != null) {
				for (SearchResultListener<ID> listener : list) {
					listener.tokenChanged();
				}
			}
		}
		if (conditionListeners != null) {
			conditionListeners.forEach((key, listeners) -> {
				if (key.matches(token)) {
					for (SearchResultListener<ID> listener : listeners) {
						listener.tokenChanged();
					}
				}
			});
		}
	}

	@Override
	protected void handleTokenChangedListener(Object token, SearchTermOperator operator, SearchResultListener<ID> listener,
			boolean add) {
		// The synchronized blocks guard the lazy map creation and the get-or-create of a list; the
		// CopyOnWriteArrayList lets notifyListeners iterate while listeners are added or removed.
		switch (operator) {
		case Equals:
		case KeyEquals:
			synchronized (this) {
				if (tokenListeners == null) {
					tokenListeners = new ConcurrentHashMap<>();
				}
				List<SearchResultListener<ID>> list = tokenListeners.get(token);
				if (list == null) {
					list = new CopyOnWriteArrayList<>();
					tokenListeners.put((Comparable) token, list);
				}
				if (add) {
					list.add(listener);
				} else {
					list.remove(listener);
					// An empty list is removed so the map does not keep tokens without listeners.
					if (list.size() == 0) {
						tokenListeners.remove(token);
					}
				}
			}
			return;
		case GE:
		case GT:
		case LE:
		case LT:
		case Contains:
		case StartsWith:
		default:
			synchronized (this) {
				if (conditionListeners == null) {
					conditionListeners = new ConcurrentHashMap<>();
				}
				ListenerKey key = new ListenerKey(token, operator);
				List<SearchResultListener<ID>> list = conditionListeners.get(key);
				if (list == null) {
					list = new CopyOnWriteArrayList<>();
					conditionListeners.put(key, list);
				}
				if (add) {
					list.add(listener);
				} else {
					list.remove(listener);
					if (list.size() == 0) {
						conditionListeners.remove(key);
					}
				}
			}
			return;
		}
	}
}
