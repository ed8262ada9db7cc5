package com.inet.search.index;

import com.inet.lib.json.Bon;
import com.inet.search.command.SearchCondition;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.Arrays;

import javax.annotation.Nonnull;

/**
 * B+ tree index node that stores only keys. It does not contain values, but instead holds references to other nodes.
 * <p>
 * The branch node has (children.size() - 1) keys. Each key separates two children subtrees: one containing keys less than the key,
 * and another containing keys greater than or equal to the key. The actual values are stored only in the leaf nodes of the tree,
 * which are implemented by {@link SortedValueNode}.
 */
class BranchNode extends IndexNode {

    /**
     * The ids of the child nodes. The nodes are loaded by the owner only when needed.
     */
    private Integer[] childIds;

    /**
     * The owner of this index that supports loading and storing of nodes.
     */
    private final WeakReference<FileTagIndex<?>> owner;

    /**
     * Constructs a new branch over the two specified subtrees.
     *
     * @param owner the owner of this index that knows nodes resolving and storing
     * @param childLeft the subtree with the smaller keys
     * @param splitKey the key separating the two subtrees
     * @param childRight the subtree with the larger keys
     */
    BranchNode( FileTagIndex<?> owner, @Nonnull Integer childLeft, @Nonnull Object splitKey, @Nonnull Integer childRight ) {
        // A new root after a split: one separator key between two children.
        this(owner, new Object[]{splitKey}, new Integer[]{childLeft, childRight});
    }

    BranchNode( FileTagIndex<?> owner, @Nonnull Object[] entries, @Nonnull Integer[] children ) {
        super(entries);
        this.childIds = children;
        this.owner = new WeakReference<>(owner);
    }

    BranchNode( FileTagIndex<?> owner,  Bon bon, InputStream stream, Class<?> keyClass ) throws IOException {
        super(bon, stream, keyClass);
        this.childIds = bon.fromBinary(stream, Integer[].class);
        this.owner = new WeakReference<>(owner);
    }

    @Override
    boolean isBranch() {
        return true;
    }

    @Override
    void writeTo(Bon bon, OutputStream out) throws IOException {
        super.writeTo(bon, out);
        bon.toBinary(childIds, out);
    }

    /**
     * Held weakly; if the owner has been collected this returns null and a later child load fails.
     */
    @Nonnull
    private FileTagIndex<?> getOwner() {
        return owner.get();
    }

    @Nonnull
    IndexNode getChild(int index) {
        return getOwner().getIndex(childIds[index]);
    }

    /**
     * Traverses the subtree based on the provided key to locate the correct child node for insertion.
     * If this operation results in a node split, the parent node is updated to include the new split key,
     * and the index ID of the newly created child node is added to this node's references.
     *
     * @param data the data to be added
     * @param key the comparable key used to find the correct child node for insertion
     * @return {@code true} if a child node was split as a result of the insertion; {@code false} otherwise
     */
    @Override
    boolean insertValue(Object data, @Nonnull Comparable<?> key) {
        // find the right sub tree
        int rightIndex = indexOf(key);
        if (rightIndex >= 0) {
            // Keys equal to a separator are stored in the right child, where search and remove
            // look for them.
            rightIndex++;
        } else {
            rightIndex = -rightIndex - 1;
        }
        // do insert
        IndexNode sub = getChild(rightIndex);
        if (sub.insertValue(data, key)) {
            // The split halves are written first. The parent then takes the separator, points at
            // the new left id and removes the old child's stored index.
            if (sub.size() > MAX_ENTRIES) {
                // split the node
                PendingIndexUpdate split = sub.split();
                getOwner().flush(split);
                insertAt(rightIndex, split.splitKey);
                childIds = insertElement(childIds, rightIndex + 1, split.rightId);
                getOwner().removeIndex(childIds[rightIndex]);
                childIds[rightIndex] = split.leftId;
                // Returning true makes the caller check this branch's size, so a split can travel
                // up to the root.
                return true;
            } else {
                getOwner().saveIndex(childIds[rightIndex], sub);
            }
        }
        return false;
    }

    @Override
    boolean removeValue(Object data, @Nonnull Comparable<?> key) {
        // find the right sub tree
        int rightIndex = indexOf(key);
        if (rightIndex >= 0) {
            // Keys equal to a separator are stored in the right child, which matches the routing
            // used on insert.
            rightIndex++; // with the equal value start from the next
        } else {
            rightIndex = -rightIndex - 1;
        }
        // do remove
        IndexNode sub = getChild(rightIndex);
        if (sub.removeValue(data, key)) {
            getOwner().saveIndex(childIds[rightIndex], sub);
        }
        // Nodes are never merged on removal, so a remove never asks the parent to change its
        // structure.
        return false;
    }

    @Override
    boolean searchRange(int min, int max, Object key, SearchCondition condition, SearchResultHolder<?, ?> result, String tag, String query) {
        for ( ;min < max; min++) {
            IndexNode child = getChild(min);
            if (!child.searchKey(key, condition, result, tag, query)) {
                return false;
            }
        }
        return true;
    }

    @Override
    boolean collectAll(SearchResultHolder result, String tag, SearchCondition condition) {
        for (int i = 0; i < childIds.length; i++) {
            IndexNode sub = getChild(i);
            if (!sub.collectAll(result, tag, condition)) {
                return false;
            }
        }
        return true;
    }

    @Override
    int size() {
        return childIds.length;
    }

    @Override
    PendingIndexUpdate split() {
        PendingIndexUpdate update = new PendingIndexUpdate();
        // Example: 512 children give a left node with 256 children and 255 keys, a right node with
        // 256 children and 255 keys, and key 255 as the separator, which is kept in neither node.
        int minChildrenCount = childIds.length/2;
        update.leftNode = new BranchNode(getOwner(), copyRange(0, minChildrenCount - 1), Arrays.copyOfRange(childIds, 0, minChildrenCount));

        Object[] rightEntries = copyRange(minChildrenCount, childIds.length - 1);
        update.rightNode = new BranchNode(getOwner(), rightEntries, Arrays.copyOfRange(childIds, minChildrenCount, childIds.length));

        update.splitKey = getEntry(minChildrenCount - 1);
        return update;
    }
}
