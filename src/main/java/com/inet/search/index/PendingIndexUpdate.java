package com.inet.search.index;

/**
 * The result of splitting an {@link IndexNode}: the two new nodes, the key between them and, once the nodes are
 * stored by {@link FileTagIndex#flush(PendingIndexUpdate)}, their file ids.
 */
class PendingIndexUpdate
{
    /**
     * The node with the smaller keys; null after it was stored.
     */
    IndexNode leftNode;

    /**
     * The node with the larger keys; null after it was stored.
     */
    IndexNode rightNode;

    /**
     * The first key of the right node; it separates the two nodes in the parent branch.
     */
    Object    splitKey;

    /**
     * The file id of the stored left node.
     */
    Integer   leftId;

    /**
     * The file id of the stored right node.
     */
    Integer   rightId;
}
