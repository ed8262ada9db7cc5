/*
 * Keeps the index of one search tag as a tree of nodes, each stored in its own numbered .idx file
 * under a per-tag directory, with node 0 always the root, plus an index.data file recording
 * format, types and the last file number. Tokens are inserted and removed through the root; when
 * the root grows past IndexNode.MAX_ENTRIES it is split into two new files and replaced by a
 * branch. File writes and deletes are queued in a static map shared by all instances and run on
 * timeout, shutdown or maintenance mode. Listeners registered per token or per condition are
 * marked changed on each add or remove.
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
import com.inet.search.command.SearchCondition;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Used to build up an index for one TAG defined in the SearchTag class
 */
class FileTagIndex<ID> extends TagIndex<ID>
{
    /**
     * Name of the metadata file; its properties decide in the constructor whether stored node
     * files may be reused.
     */
    private static final String FILENAME = "index.data";

    /**
     * Stored as the VERSION property; a stored index with any other value is treated as absent and
     * rebuilt.
     */
    private static final String FORMAT_VERSION = "2";
    
    /**
     * Property key for the last file number handed out, so numbering resumes after a restart
     * without reusing a node file.
     */
    private static final String FILECOUNTER = "filecounter";
    
    /**
     * Marker byte written before a serialized node: BRANCH for branch nodes, LEAF for
     * SortedValueNode; loadIndex reads any byte other than LEAF as a branch.
     */
    private static final char BRANCH = 'B';

    private static final char LEAF = 'L';

    /**
     * Shared serializer handed to every node read and write.
     */
    private static final Bon bon = new Bon();

    /**
     * Deferred file operations of all instances, keyed by full file path, so a newer save or
     * delete for the same path replaces the queued one and only the last state of a node file
     * reaches disk.
     */
    private final static MemoryStoreMap<String, FileTask> pendingWrites = new MemoryStoreMap<>();

    /**
     * Replacement key for listeners on a null token
     */
    private static final Comparable<?> NULL_TOKEN;

    /**
     * Sets up the three ways queued file tasks get executed: on timeout of an entry, on shutdown
     * and when maintenance mode shuts down.
     */
    static
    {
        pendingWrites.setTimeout(10, true);
        pendingWrites.addTimeoutListener(new CacheTimeoutListener<String, FileTask>()
        {
            @Override
            public void timeout(String key, FileTask value)
            {
                try
                {
                    // A failing task is only logged; it is not queued again.
                    value.execute();
                }
                catch(IOException ex)
                {
                    LogManager.getConfigLogger().error(ex);
                }
            }
        });

        ShutdownManager.add(new ShutdownFinalizer()
        {
            @Override
            public void onShutdown()
            {
                executePendingWrites();
            }
        });

        MaintenanceMode.addListener(new MaintenanceModeListener()
        {
            @Override
            public void shutdown()
            {
                FileTagIndex.executePendingWrites();
            }
        });
        NULL_TOKEN = "null.88487u7u6fodk4fcum69y";
    }

    private final IndexSearchEngine<ID> engine;
    
    /**
     * Node cache by file number; with a directory it is a timed store whose dropped nodes getIndex
     * reloads from disk, in memory it is a plain HashMap that must hold every node.
     */
    private final Map<Integer, IndexNode> indexes;
    
    private final Class<?> dataClass;

    /**
     * Null for an in-memory index; every file operation checks it and then only updates the node
     * cache.
     */
    private File directory;

    /**
     * In case of a new index or a index that got smaller as the split value this will be the SortedValueNode. In case of a big index this
     * is a Branch node to the actual SortedValueNodes
     */
    private IndexNode currentIndex;

    /**
     * Last node file number handed out; file 0 is the root, so split nodes start at 1.
     */
    private AtomicInteger fileCounter = new AtomicInteger();

    /**
     * True once a matching stored index was loaded or finishIndexing ran; isNew reports the
     * opposite.
     */
    private boolean loaded;

    /**
     * Listeners per exact token, created lazily under the instance lock.
     */
    private ConcurrentHashMap<Comparable<?>, List<SearchResultListener<ID>>> tokenListeners;

    /**
     * Listeners per range or text condition; every changed token is tested against each key.
     */
    private ConcurrentHashMap<TokenKey, List<SearchResultListener<ID>>> conditionListeners;

    /**
     * @param searchEngine the owning search engine
     * @param buildDirectory the base directory of the index files or null for an index in memory only
     * @param tag the tag to index
     * @throws IOException if the index directory can't be created
     */
    FileTagIndex(IndexSearchEngine<ID> searchEngine, File buildDirectory, SearchTag tag) throws IOException
    {
        super(tag);
        dataClass = resolveDataClass();
        engine = searchEngine;
        // Stored files are reused only if index.data exists and its version, value type and id
        // type all match the current ones.
        if (buildDirectory != null)
        {
            initDirectory(buildDirectory);
            Files.createDirectories(directory.toPath());
            MemoryStoreMap<Integer, IndexNode> map = new MemoryStoreMap<>();
            map.setTimeout(15 * 60, true);
            indexes = map;
            try (InputStream in = new FileInputStream(new File(directory, FILENAME)))
            {
                Properties p = new Json().fromJson(in, Properties.class);
                loaded = FORMAT_VERSION.equals(p.getProperty(VERSION)) && 
                        Objects.equals(p.getProperty(DATATYPE), getDataType().toString()) && 
                        Objects.equals(p.getProperty(ID_DATATYPE), searchEngine.getIdType().getSimpleName());
                if (loaded)
                {
                    // Restore the counter so new split files don't overwrite existing ones.
                    int nextFileCounter = Integer.parseInt(p.getProperty(FILECOUNTER));
                    fileCounter.set(nextFileCounter);
                    currentIndex = loadIndex(0);
                }
            }
            catch(Throwable ex)
            {
                // no index exist
                loaded = false;
            }
            // Covers a missing or mismatched index.data as well as an unreadable root file: start
            // over with an empty leaf root in file 0 and mark the index as needing a build.
            if (currentIndex == null)
            {
                loaded = false;
                fileCounter.set(0);
                currentIndex = new SortedValueNode();
                saveIndex(Integer.valueOf(0), currentIndex);
            }
        }
        else
        {
            // Without a directory nothing is persisted, so the index always starts empty and new.
            indexes = new HashMap<>();
            currentIndex = new SortedValueNode();
            loaded = false;
        }

        
    }
    
    void initDirectory(File buildDirectory)
    {
        // Each tag gets its own subdirectory named after the tag, so indexes of different tags
        // share no files.
        directory = new File(buildDirectory, getTag().toString());
    }

    /**
     * Check if the index has to rebuild. If true then the index is new or was invalidated.
     * @return true if the index needs to build.
     */
    @Override
    protected boolean isNew()
    {
        return !loaded;
    }
    
    @Nullable
    private IndexNode loadIndex(Integer fileId)
    {
        // Files are named by number, e.g. node 5 is "5.idx".
        File f = new File(directory, fileId + ".idx");
        if (f.exists())
        {
            try (InputStream in = new FastBufferedInputStream(new FileInputStream(f), 16 * 1024))
            {
                // The first byte is the marker written by saveIndex; the rest is the node's own
                // serialization.
                int type = in.read();
                if (type == LEAF)
                {
                    return new SortedValueNode(bon, in, engine.getIdType(), dataClass);
                }
                else
                {
                    return new BranchNode(this, bon, in, dataClass);
                }
            }
            catch(Throwable ex)
            {
                // Any read error is logged and yields null, which callers treat as a missing node.
                LogManager.getConfigLogger().error(ex);
            }
        }
        return null;
    }

    /**
     * Store the index to a file
     * @param fileId the id of the file.
     * @param idx the index leaf itself
     */
    void saveIndex(Integer fileId, IndexNode idx)
    {
        // The cache is updated first so readers see the new node at once, while the file write
        // waits in pendingWrites.
        indexes.put(fileId, idx);
        if (directory == null)
        {
            return;
        }
        String path = getFilePath(fileId + ".idx");
        FileTask save = new FileTask()
        {
            @Override
            void execute() throws IOException
            {
                directory.mkdirs();
                try (OutputStream out = new FastBufferedOutputStream(new FileOutputStream(path), 16 * 1024))
                {
                    // The task holds the node itself, so it writes the node's state at execution
                    // time, not at scheduling time.
                    out.write(idx.getClass() == SortedValueNode.class? LEAF : BRANCH);
                    idx.writeTo(bon, out);
                }
            }
        };
        pendingWrites.put(path, save);
    }

    /**
     * Remove the index file from the file system
     * @param fileId the id of the index
     */
    void removeIndex(Integer fileId)
    {
        // Deleting is deferred like saving and, sharing the path key, replaces any still queued
        // save of the same file.
        indexes.remove(fileId);
        if (directory == null)
        {
            return;
        }
        String path = getFilePath(fileId + ".idx");
        FileTask delete = new FileTask()
        {
            @Override
            void execute() throws IOException
            {
                new File(path).delete();
            }
        };
        pendingWrites.put(path, delete);
    }

    /**
     * Get and load the index from the file system
     * @param fileId the id of the index
     * @return the index, never null
     */
    @Nonnull
    IndexNode getIndex(Integer fileId)
    {
        // Lookup order is cache, then node file, then an empty leaf. The empty fallback means the
        // tree lost data, so an asynchronous rebuild is started; the empty node is cached so later
        // lookups of this number find it there.
        IndexNode idx = indexes.get(fileId);
        if (idx == null)
        {
            // load from disk if the index is null because a new index will be create and that will be empty
            if (directory != null)
            {
                idx = loadIndex(fileId);
            }
            if (idx == null)
            {
                engine.reIndexAsync();
                idx = new SortedValueNode();
            }
            indexes.put(fileId, idx);
        }
        return idx;
    }

    /**
     * Create and store two new indexes from a pending split update. Finish the index creation if needed.
     * @param update the pending index
     */
    void flush(PendingIndexUpdate update)
    {
        // New numbers come from the counter, e.g. with the counter at 4 the left node becomes
        // 5.idx and the right 6.idx; the node fields are cleared after saving so a second flush of
        // the same update assigns no further numbers.
        if (update.leftNode != null)
        {
            update.leftId = Integer.valueOf(fileCounter.incrementAndGet());
            saveIndex(update.leftId, update.leftNode);
            update.leftNode = null;
        }
        if (update.rightNode != null)
        {
            update.rightId = Integer.valueOf(fileCounter.incrementAndGet());
            saveIndex(update.rightId, update.rightNode);
            update.rightNode = null;
        }
        // An index already built rewrites index.data so the stored counter covers the new numbers;
        // during a build this happens when the build finishes.
        if (loaded)
        {
            finishIndexing();
        }
    }
    
    @Override
    protected void search(Object token, SearchCondition condition, SearchResultHolder<ID, ?> searchResultHolder, String query)
    {
        currentIndex.searchKey(token, condition, searchResultHolder, getTag(), query);
    }
    
    private Class<?> resolveDataClass()
    {
        // Class passed to node deserialization for the stored tokens; StringMap and ID use String,
        // IntegerMap uses Integer.
        switch(getDataType())
        {
            case Integer:
                return Integer.class;
            case Long:
                return Long.class;
            case String:
                return String.class;
            case StringMap:
                return String.class;
            case IntegerMap:
                return Integer.class;
            case ID:
                return String.class;
            default:
                throw new IllegalStateException("Unknown data type: " + getDataType());
        }
    }

    @Override
    protected void getAllIds(SearchResultHolder<ID, ?> searchResultHolder, SearchCondition condition)
    {
        currentIndex.collectAll(searchResultHolder, getTag(), condition);
    }

    @Override
    protected void addToken(ID id, @Nullable Comparable<?> token)
    {
        // insertValue returns true when the root itself changed and must be saved again; a root
        // above MAX_ENTRIES is split into two child files and replaced by a branch over them at
        // splitKey, and the root always stays file 0.
        if (currentIndex.insertValue(id, token))
        {
            if (currentIndex.size() > IndexNode.MAX_ENTRIES)
            {
                PendingIndexUpdate update = currentIndex.split();
                flush(update);
                currentIndex = new BranchNode(this, update.leftId, update.splitKey, update.rightId);
            }
            saveIndex(0, currentIndex);
        }
        // A branch root reports only a split of a child, not the change in a leaf, so the
        // listeners of the token are told in any case; a false alarm is allowed.
        notifyListeners(token);
    }
    
    @Override
    protected void removeToken(ID id, @Nonnull Comparable<?> token)
    {
        // No merge of small nodes happens on remove; only a changed root is rewritten.
        if (currentIndex.removeValue(id, token))
        {
            saveIndex(0, currentIndex);
        }
        notifyListeners(token);
    }

    @Override
    protected void finishIndexing()
    {
        // Set before the directory check so an in-memory index also stops reporting itself as new.
        loaded = true;
        if (directory == null)
        {
            return;
        }
        String path = getFilePath(FILENAME);
        FileTask finish = new FileTask()
        {
            @Override
            void execute() throws IOException
            {
                // The properties are built when the task runs, so the stored counter is its value
                // at write time and also covers splits made after this call.
                FastByteArrayOutputStream fileBuffer = new FastByteArrayOutputStream();
                Properties p = new Properties();
                p.setProperty(VERSION, FORMAT_VERSION);
                p.setProperty(DATATYPE, getDataType().toString());
                p.setProperty(ID_DATATYPE, engine.getIdType().getSimpleName());
                p.setProperty(FILECOUNTER, String.valueOf(fileCounter.get()));
                new Json().toJson(p, fileBuffer);
                byte[] data = fileBuffer.toByteArray();
                File file = new File(path);
                file.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(file))
                {
                    out.write(data);
                }
            }
        };
        pendingWrites.put(path, finish);
    }

    @Override
    protected Object getMinToken()
    {
        // Returns the first value of an ascending walk that accepts every id, or null for an empty
        // index; getMaxToken does the same descending.
        Iterator<Object> ascendingValuesIterator = currentIndex.iterator(true, true, null, id -> true);
        if (ascendingValuesIterator.hasNext())
        {
            return ascendingValuesIterator.next();
        }
        return null;
    }

    @Override
    protected Object getMaxToken()
    {
        Iterator<Object> descendingValuesIterator = currentIndex.iterator(false, true, null, id -> true);
        if (descendingValuesIterator.hasNext())
        {
            return descendingValuesIterator.next();
        }
        return null;
    }

    @SuppressWarnings( { "unchecked", "rawtypes" } )
    @Override
    protected Iterator<Object> createIterator(boolean forward, boolean values, Comparable<?> startsWith, Predicate<ID> filter)
    {
        return currentIndex.iterator(forward, values, startsWith, (Predicate)filter);
    }

    /**
     * Execute all pending file writes and deletes.
     */
    static void executePendingWrites()
    {
        // Each entry is removed before its task runs, so a failing task is logged and dropped
        // rather than retried, and one failure doesn't stop the remaining tasks.
        Iterator<Map.Entry<String, FileTask>> entries = pendingWrites.entrySet().iterator();
        while(entries.hasNext())
        {
            Map.Entry<String, FileTask> entry = entries.next();
            FileTask value = entry.getValue();
            entries.remove();
            try
            {
                if (value != null)
                {
                    value.execute();
                }
            }
            catch(IOException ex)
            {
                LogManager.getConfigLogger().error(ex);
            }
        }
    }

    /**
     * Build the path of a file in the index directory
     * 
     * @param fileName the file name
     * @return the full path of the file
     */
    private String getFilePath(String fileName)
    {
        // Only called when directory is set.
        StringBuilder tmp = new StringBuilder();
        tmp.append(directory.getPath());
        tmp.append(File.separatorChar);
        tmp.append(fileName);
        return tmp.toString();
    }
    
    /**
     * One deferred file operation; it runs later from executePendingWrites or the timeout
     * listener, not from the method that queued it.
     */
    private static abstract class FileTask
    {
        abstract void execute() throws IOException;
    }

    /**
     * Inform all listeners that are registered for the changed token.
     * @param token the changed token, can be null
     */
    private void notifyListeners(@Nullable Comparable<?> token)
    {
        // Null tokens use NULL_TOKEN, the same replacement used at registration, so listeners on a
        // null token are found; exact listeners need one lookup, while every condition key is
        // tested, e.g. a GT 5 key is marked for token 7.
        Comparable<?> key = token == null ? NULL_TOKEN : token;
        if (tokenListeners != null)
        {
            List<SearchResultListener<ID>> listeners = tokenListeners.get(key);
            if (listeners != null)
            {
                // The lists are copy-on-write, so they can be iterated here without the lock held
                // by registration.
                for(SearchResultListener<ID> listener : listeners)
                {
                    listener.markChanged();
                }
            }
        }
        if (conditionListeners != null)
        {
            conditionListeners.forEach((tokenKey, listeners) -> {
                if (tokenKey.matches(key))
                {
                    for(SearchResultListener<ID> listener : listeners)
                    {
                        listener.markChanged();
                    }
                }
            });
        }
    }

    @SuppressWarnings( { "unchecked", "rawtypes" } )
    @Override
    protected void handleTokenChangedListener(Object token, SearchCondition condition, SearchResultListener<ID> listener, boolean add)
    {
        // Routes a listener: Equals and KeyEquals go to tokenListeners under the token, IN
        // registers each element as KeyEquals, any other operator goes to conditionListeners under
        // a TokenKey; removing drops a list once it is empty.
        if (token == null)
        {
            token = NULL_TOKEN;
        }
        switch(condition.getOperator())
        {
            case Equals:
                // For map data types the searched value is first resolved to its key through the
                // token index; with no matching key nothing is registered, and with several only
                // the first is used.
                switch(getDataType())
                {
                    case StringMap:
                    case IntegerMap:
                    {
                        // resolve the key of the map value
                        SetResultHolder<ID> keys = new SetResultHolder<>();
                        getTokenIndex().searchKey(token, condition, keys, getTag(), null);
                        keys.finish();
                        condition = new SearchCondition(condition, SearchCondition.SearchTermOperator.KeyEquals);
                        if (keys.finalResults.isEmpty())
                        {
                            return;
                        }
                        token = keys.finalResults.iterator().next();
                        break;
                    }
                    default:
                        break;
                }
                break;
            case KeyEquals:
                break;
            case IN:
            {
                SearchCondition keyCondition = new SearchCondition(condition, SearchCondition.SearchTermOperator.KeyEquals);
                // The lock is reentrant, so the recursive call for each element takes it again
                // without blocking.
                synchronized(this)
                {
                    for(Object value : (Collection)token)
                    {
                        handleTokenChangedListener(value, keyCondition, listener, add);
                    }
                    return;
                }
            }
            default:
                synchronized(this)
                {
                    if (conditionListeners == null)
                    {
                        conditionListeners = new ConcurrentHashMap<>();
                    }
                    TokenKey key = new TokenKey(token, condition.getOperator());
                    List<SearchResultListener<ID>> list = conditionListeners.get(key);
                    if (list == null)
                    {
                        list = new CopyOnWriteArrayList<>();
                        conditionListeners.put(key, list);
                    }
                    if (add)
                    {
                        list.add(listener);
                    }
                    else
                    {
                        list.remove(listener);
                        if (list.size() == 0)
                        {
                            conditionListeners.remove(key);
                        }
                    }
                    return;
                }
        }
        token = convertValue(token);
        synchronized(this)
        {
            if (tokenListeners == null)
            {
                tokenListeners = new ConcurrentHashMap<>();
            }
            List<SearchResultListener<ID>> list = tokenListeners.get(token);
            if (list == null)
            {
                list = new CopyOnWriteArrayList<>();
                tokenListeners.put((Comparable<?>)token, list);
            }
            if (add)
            {
                list.add(listener);
            }
            else
            {
                list.remove(listener);
                if (list.size() == 0)
                {
                    tokenListeners.remove(token);
                }
            }
        }
    }

}
