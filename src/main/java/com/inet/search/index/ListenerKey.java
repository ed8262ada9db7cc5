/*
 * Identifies a condition listener by token and operator; equals and hashCode use both, so equal
 * conditions share one listener list in PersistentTagIndex.
 */
package com.inet.search.index;

import com.inet.search.command.SearchCondition.SearchTermOperator;

import javax.annotation.Nonnull;

class ListenerKey {

	private final Object token;

	private final SearchTermOperator operator;

	public ListenerKey(@Nonnull Object token, @Nonnull SearchTermOperator operator) {
		switch (operator) {
		case Equals:
		case KeyEquals:
			// Equals and KeyEquals listeners are kept by token alone, so they are rejected here.
			throw new IllegalArgumentException();
		case StartsWith:
		case Contains:
			// The token's text is kept so matches can compare strings; a changed token that is not
			// a String never matches.
			token = token.toString();
			break;
		case GE:
		case GT:
		case LE:
		case LT:
		default:
		}
		this.token = token;
		this.operator = operator;
	}

	boolean matches(@Nonnull Comparable token) {
		switch (operator) {
		case StartsWith:
			if (token.getClass() == String.class) {
				return ((String) token).startsWith((String) this.token);
			} else {
				return false;
			}
		case Contains:
			if (token.getClass() == String.class) {
				return ((String) token).contains((String) this.token);
			} else {
				return false;
			}
		case GE:
			// The changed token is compared with the stored one: GE 10 matches 10 and 12 but not
			// 9.
			return token.compareTo(this.token) >= 0;
		case GT:
			return token.compareTo(this.token) > 0;
		case LE:
			return token.compareTo(this.token) <= 0;
		case LT:
			return token.compareTo(this.token) < 0;
		default:
			return false;
		}
	}

	/**
	 * @see Object#hashCode()
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = token.hashCode();
		result = prime * result + operator.hashCode();
		return result;
	}

	/**
	 * @see Object#equals(Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		ListenerKey other = (ListenerKey) obj;
		if (operator != other.operator) {
			return false;
		}
		if (!token.equals(other.token)) {
			return false;
		}
		return true;
	}

}
