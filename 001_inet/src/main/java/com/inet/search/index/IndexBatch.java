package com.inet.search.index;

/**
 * The new indexes from one split.
 */
class IndexBatch {
	TreeNode firstIndex;

	TreeNode secondIndex;

	Integer firstId;

	Integer secondId;

	Object splitKey;
}
