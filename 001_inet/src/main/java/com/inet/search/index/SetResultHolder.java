/*
 * Collects ids in a HashSet: when not owned, add keeps only ids already in the current container,
 * acting as an intersection, and mergeFrom adds another holder's whole set.
 */
package com.inet.search.index;

import java.util.HashSet;

class SetResultHolder<ID> extends SearchResultHolder {
	HashSet<ID> newSet() {
		return new HashSet<>();
	}

	@Override
	public boolean add(Object id, boolean complete, String attribute, String token) {
		if (owned) {
			((HashSet<Object>) pendingContainer).add(id);
		} else {
			if (((HashSet<?>) container).contains(id)) {
				((HashSet<Object>) pendingContainer).add(id);
			}
		}
		return true;
	}

	@SuppressWarnings("unchecked")
	@Override
	void mergeFrom(SearchResultHolder result) {
		((HashSet<Object>) pendingContainer).addAll(((HashSet<Object>) ((SetResultHolder<Object>) result).container));
	}

	@Override
	Object createContainer() {
		return newSet();
	}
}
