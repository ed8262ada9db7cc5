package com.inet.search.index;

import com.inet.lib.json.Bon;
import com.inet.search.command.SearchCondition;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This node represents an abstract tree node used in the underlying indexing system.
 * It defines a B+ tree capable of efficiently storing and retrieving values
 * within the index.
 */
abstract class IndexNode {

    /**
     * Null sorts after every other key, so a null key is always placed at the end of a node.
     */
    private static final Comparator comparator = Comparator.nullsLast(Comparator.naturalOrder());

    /**
     * A node whose size goes above this limit is split by its parent after an insert.
     */
    static final int MAX_ENTRIES = 511;

    /**
     * The sorted keys of this node. For a branch node these are the keys between the children.
     */
    @Nonnull
    private Object[] entries;

    IndexNode( @Nonnull Object[] entries ) {
        this.entries = entries;
    }

    IndexNode( Bon bon, InputStream entries, Class<?> keyClass ) throws IOException {
        // Reads a typed array of keyClass, so binary search compares keys of the indexed type; a
        // missing array fails at once.
        this.entries = Objects.requireNonNull((Object[])bon.fromBinary(entries, Array.newInstance(keyClass, 0).getClass(), null, null));
    }

    /**
     * check if the node is a branch (not a leaf) in a B+ tree.
     *
     * @return true if it is a branch
     */
    abstract boolean isBranch();

    /**
     * Write the node to the given output stream.
     *
     * @param bon BON serializer
     * @param out stream to write the data.
     * @throws IOException if any
     */
    void writeTo( Bon bon, OutputStream out ) throws IOException {
        bon.toBinary(entries, out);
    }

    /**
     * insert the given value into the sub tree.
     *
     * @param value the value to insert
     * @param key the key of this value
     * @return true if the node has changed and must be checked for a split
     */
    abstract boolean insertValue( Object value, @Nullable Comparable<?> key );

    /**
     * remove a value from the sub tree.
     *
     * @param value the value to remove
     * @param key the key of the value
     * @return true if the node has changed and must be saved
     */
    abstract boolean removeValue( Object value, @Nonnull Comparable<?> key );

    /**
     * search the tree for a key range with given bounds
     *
     * @param min left range
     * @param max exclusive right range (or tree size)
     * @param key the key to search for
     * @param condition the condition whose operator declares which values to collect
     * @param result the result collector
     * @param tag the tag to store data
     * @param query the original query, optional
     * @return true to continue the search, false if max results are reached.
     */
    abstract boolean searchRange( int min, int max, Object key, SearchCondition condition,
                                  SearchResultHolder<?, ?> result, String tag, String query );

    /**
     * Add all ids from all sub tree nodes to the result.
     *
     * @param result the result to add
     * @param tag the tag name
     * @param condition optional filer for ids
     * @return true if continue, false if max is reached
     */
    abstract boolean collectAll( SearchResultHolder<?, ?> result, String tag, SearchCondition condition );

    /**
     * Get the size of the list. If this is a branch node it returns the number of sub branches. Otherwise the number of
     * keys.
     *
     * @return the count
     */
    abstract int size();

    /**
     * Iterate over all keys and optional over the inverse values also.
     *
     * @param key the key to search starting from
     * @param ascending smaller values to biggers values
     * @param keysOnly do not sort over inverse values if false
     * @param filter use this filter for result items
     * @return the iterator
     */
    @Nonnull
    Iterator iterator( boolean ascending, boolean keysOnly, Comparable<?> key, Predicate<Object> filter ) {
        return new NodeIterator(this, ascending, keysOnly, key, filter);
    }

    /**
     * Split the tree node into a left and a right part.
     *
     * @return the result of the split operation.
     */
    abstract PendingIndexUpdate split();

    /**
     * Follows Arrays.binarySearch: a found key gives its index, a missing key gives
     * -(insertionPoint) - 1.
     */
    int indexOf( Object key ) {
        return Arrays.binarySearch(entries, key, comparator);
    }

    void insertAt( int index, @Nonnull Object entry ) {
        this.entries = insertElement(entries, index, entry);
    }

    void removeAt( int index ) {
        this.entries = removeElement(entries, index);
    }

    boolean searchKey( Object searchValue, SearchCondition condition, SearchResultHolder<?, ?> results, String tag,
                       String query ) {
        int minRange;
        int maxRange;
        switch (condition.getOperator()) {

            // A StartsWith search on a String covers the keys from the prefix up to the prefix
            // with its last character raised by one. A value that is not a String falls through to
            // Equals.
            case StartsWith:
                if (searchValue.getClass() == String.class) {
                    int firstRightIndex = indexOf(searchValue);
                    if (firstRightIndex >= 0) {
                        minRange = firstRightIndex;
                        maxRange = prefixUpperBound((String)searchValue);
                    } else {
                        minRange = -firstRightIndex - 1;
                        maxRange = prefixUpperBound((String)searchValue);
                    }
                    break;
                }

            case Equals:
            case KeyEquals:
                int firstRightIndex = indexOf(searchValue);
                if (firstRightIndex >= 0) {
                    // In a branch, a key equal to a separator lives in the right subtree, so the
                    // child index is one past the separator index.
                    minRange = isBranch() ? firstRightIndex + 1 : firstRightIndex;
                    maxRange = minRange + 1;
                } else if (isBranch()) {
                    minRange = -firstRightIndex - 1;
                    maxRange = minRange + 1;
                } else {
                    // A leaf that does not hold the key gives an empty range.
                    minRange = maxRange = 0;
                }
                break;
            case Contains:
                if (searchValue.getClass() == String.class) {
                    return searchContains((String)searchValue, condition, results, tag, query);
                }
                // Contains on a value that is not a String matches nothing.
                minRange = maxRange = 0;
                break;
            case GE:
                int rightIndex = indexOf(searchValue);
                if (rightIndex >= 0) {
                    minRange = rightIndex;
                } else {
                    minRange = -rightIndex - 1;
                }
                // For a branch, size() is the number of children, so the range covers every child
                // from the start index to the end.
                maxRange = size();
                break;
            case GT:
                rightIndex = indexOf(searchValue);
                if (rightIndex >= 0) {
                    minRange = rightIndex + 1;
                } else {
                    minRange = -rightIndex - 1;
                }
                maxRange = size();
                break;
            case LT:
                int leftIndex = indexOf(searchValue);
                minRange = 0;
                if (leftIndex >= 0) {
                    // In a branch, the keys below a separator are in the child left of it.
                    maxRange = isBranch() ? leftIndex + 1 : leftIndex;
                } else {
                    maxRange = -leftIndex - 1;
                    // In a branch, the child at the insertion point holds keys below the bound, so
                    // it must be searched as well.
                    if (isBranch()) {
                        maxRange++;
                    }
                }
                break;
            case LE:
                leftIndex = indexOf(searchValue);
                minRange = 0;
                if (leftIndex >= 0) {
                    // In a branch, a key equal to a separator is in the child right of it.
                    maxRange = isBranch() ? leftIndex + 2 : leftIndex + 1;
                } else {
                    maxRange = -leftIndex - 1;
                    if (isBranch()) {
                        maxRange++;
                    }
                }
                break;
            case BETWEEN:
                Object[] parts = (Object[])searchValue;
                leftIndex = indexOf(parts[0]);
                if (leftIndex >= 0) {
                    minRange = leftIndex;
                } else {
                    minRange = -leftIndex - 1;
                }
                leftIndex = indexOf(parts[1]);
                if (leftIndex >= 0) {
                    // In a branch, a key equal to a separator is in the child right of it.
                    maxRange = isBranch() ? leftIndex + 2 : leftIndex + 1;
                } else {
                    maxRange = -leftIndex - 1;
                    if (isBranch()) {
                        maxRange++;
                    }
                }
                break;
            case NOT_BETWEEN:
                parts = (Object[])searchValue;
                leftIndex = indexOf(parts[0]);
                if (leftIndex >= 0) {
                    // In a branch, the keys below a separator are in the child left of it.
                    minRange = isBranch() ? leftIndex + 1 : leftIndex;
                } else {
                    minRange = -leftIndex - 1;
                    // In a branch, the child at the insertion point straddles the lower bound and
                    // is searched as well. In a leaf, the range stops right before it.
                    if (isBranch()) {
                        minRange++;
                    }
                }
                leftIndex = indexOf(parts[1]);
                if (leftIndex >= 0) {
                    maxRange = leftIndex + 1;
                } else {
                    maxRange = -leftIndex - 1;
                }
                // search the part below the range, then the part above it
                if (!searchRange(0, minRange, searchValue, condition, results, tag, query)) {
                    return false;
                }
                // After the part below the range, the search goes on from the upper bound to the
                // end.
                minRange = maxRange;
                maxRange = size();
                break;
            default:
                throw new IllegalStateException("Unknown operator: " + condition.getOperator());
        }
        return searchRange(minRange, maxRange, searchValue, condition, results, tag, query);
    }

    private boolean searchContains( String searchValue, SearchCondition condition, SearchResultHolder<?, ?> results,
                                String tag, String query ) {
        // In a branch, every child may hold a matching substring, so all children are searched.
        if (isBranch()) {
            return searchRange(0, size(), searchValue, condition, results, tag, query);
        }
        for (int i = 0; i < entries.length; i++) {
            Object value = entries[i];
            if (value != null && value.getClass() == String.class && ((String)value).contains(searchValue)) {
                if (!searchRange(i, i + 1, searchValue, condition, results, tag, query)) {
                    return false;
                }
            }
        }
        return true;
    }

    private int prefixUpperBound( String value ) {
        // Example: "abc" gives "abd", so every key starting with "abc" sorts below this bound. The
        // value must not be empty, or charAt throws.
        String prefixEnd = value.substring(0, value.length() - 1) + (char)(value.charAt(value.length() - 1) + 1);
        int firstEnd = indexOf(prefixEnd);
        if (firstEnd >= 0) {
            return isBranch() ? firstEnd + 1 : firstEnd;
        }
        // A branch bound is exclusive over children, so the child holding the insertion point is
        // included. For a leaf, the insertion point is the exclusive end.
        return isBranch() ? -firstEnd : -firstEnd - 1;

    }

    @Nonnull
    Object[] copyRange( int min, int max ) {
        return Arrays.copyOfRange(entries, min, max);
    }

    @Nonnull
    Object getEntry( int index ) {
        return entries[index];
    }

    /**
     * Returns a new array one element longer and keeps the component type, so a typed key array
     * stays typed.
     */
    @Nonnull
    static <T> T[] insertElement( @Nonnull T[] array, int index, T entry ) {
        T[] newArray = (T[])Array.newInstance(array.getClass().getComponentType(), array.length + 1);

        System.arraycopy(array, 0, newArray, 0, index);
        System.arraycopy(array, index, newArray, index + 1, array.length - index);
        newArray[index] = entry;
        return newArray;
    }

    @Nonnull
    static <T> T[] removeElement( @Nonnull T[] array, int index ) {
        T[] newArray = (T[])Array.newInstance(array.getClass().getComponentType(), array.length - 1);

        System.arraycopy(array, 0, newArray, 0, index);
        System.arraycopy(array, index + 1, newArray, index, newArray.length - index);
        return newArray;
    }

    /**
     * start is kept one step ahead of the first position, so the first step() returns min when
     * ascending and max - 1 when descending; -1 marks the end.
     */
    private static class Cursor {

        private IndexNode node;

        private int start;

        private int end;

        Cursor( IndexNode node, int min, int max, boolean ascending ) {
            this.node = node;
            start = ascending ? min - 1 : max;
            end = ascending ? max : min - 1;
        }

        Cursor( IndexNode node, boolean ascending ) {
            this.node = node;
            if (ascending) {
                start = -1;
                end = node.size();
            } else {
                start = node.size();
                end = -1;
            }
        }

        int step( boolean ascending ) {
            if (ascending) {
                if (++start < end) {
                    return start;
                }
            } else {
                if (--start > end) {
                    return start;
                }
            }
            return -1;
        }
    }

    private static class NodeIterator implements Iterator {

        /**
         * contains sub nodes to iterate
         */
        private final ArrayDeque<Cursor> pending = new ArrayDeque<>();

        private final boolean ascending;

        private final boolean keysOnly;

        private final Predicate<Object> filter;

        /**
         * true if the next value is already fetched.
         */
        private boolean ready;

        private Object nextValue;

        private Object[] bucket;

        private int bucketIndex;

        private Comparable<?> min;

        NodeIterator( IndexNode node, boolean ascending, boolean keysOnly, Comparable<?> key, Predicate<Object> filter ) {
            this.ascending = ascending;
            this.keysOnly = keysOnly;
            // An empty String key is treated as no key, so the iteration runs over the whole tree.
            if (key != null && (key.getClass() != String.class || !((String)key).isEmpty())) {
                // for empty we can just use min and max
                this.min = key;
            }
            pending.push(createCursor(node));
            this.filter = filter;
        }

        @Override
        public boolean hasNext() {
            if (ready) {
                return true;
            }
            // handle extra iterator
            if (bucket != null) {
                // move in bucket
                advanceBucket();
                if (ready) {
                    return true;
                }
            }
            for (;;) {
                try {
                    for (;;) {
                        Cursor cursor = pending.peek();
                        if (cursor == null) {
                            return false;
                        }
                        IndexNode entry = cursor.node;
                        int pos = cursor.step(ascending);
                        if (pos < 0) {
                            // remove the node
                            pending.pop();
                            continue;
                        }
                        if (entry.isBranch()) {
                            Cursor ce = createCursor(((BranchNode)entry).getChild(pos));
                            pending.push(ce);
                            continue;
                        } else if (!keysOnly) {
                            nextValue = ((SortedValueNode)entry).getValue(pos);
                            // A ValueBucket holds several values for one key; its non-null entries
                            // are returned one after another before the cursor moves on.
                            if (nextValue.getClass() == ValueBucket.class) {
                                // extra iterator
                                bucket = ((ValueBucket)nextValue).getEntries();
                                bucketIndex = 0;
                                advanceBucket();
                                if (ready) {
                                    return true;
                                }
                                continue;
                            }
                        } else if (!matches(((SortedValueNode)entry).getValue(pos))) {
                            continue;
                        } else {
                            nextValue = entry.getEntry(pos);
                        }
                        ready = true;
                        return true;
                    }
                } catch (ArrayIndexOutOfBoundsException e) {
                    // can happen on modifications during search
                }
            }
        }

        private boolean matches( Object value ) {
            if (value.getClass() == ValueBucket.class) {
                Object[] entries = ((ValueBucket)value).getEntries();
                for (Object obj : entries) {
                    if (obj != null && filter.test(obj)) {
                        return true;
                    }
                }
                return false;
            }
            return filter.test(value);
        }

        @Nullable
        private Cursor createCursor( @Nonnull IndexNode node ) {
            if (min == null) {
                return new Cursor(node, ascending);
            }
            int pos = node.indexOf(min);
            if (pos < 0) {
                pos = -pos - 1;
            } else if (node.isBranch()) {
                // a key equal to a separator is in the child right of it
                pos++;
            }

            // A String start key limits each node to its prefix range; other keys limit it to the
            // single position of the key.
            int lastPos = min.getClass() == String.class ? node.prefixUpperBound((String)min): pos + 1;
            return new Cursor(node, pos, lastPos, ascending);
        }

        private void advanceBucket() {
            nextValue = null;
            while (bucketIndex < bucket.length) {
                nextValue = bucket[bucketIndex++];
                if (nextValue != null) {
                    ready = true;
                    return;
                }
            }
            bucket = null;
        }

        @Override
        public Object next() {
            if (!ready && !hasNext()) {
                throw new NoSuchElementException();
            }
            Object next = nextValue;
            nextValue = null;
            ready = false;
            return next;
        }

    }
}
