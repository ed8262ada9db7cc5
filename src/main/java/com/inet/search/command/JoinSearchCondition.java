package com.inet.search.command;

import com.inet.search.index.IndexSearchEngine;

import java.util.Set;

/**
 * 
 * This class is a helper to handle suggestion and searches with a subselect. The subselect is a nested
 * IndexSearchEngine search, which will be created when the right side of this JoinSearchCondition is used.
 */
public class JoinSearchCondition extends SearchCondition {

    private IndexSearchEngine<?> subengine;

    private SearchCommand command;

    public JoinSearchCondition(String leftOperand, IndexSearchEngine<?> subengine, SearchCommand command) {
        // The empty right operand is never used, because getRightOperand is overridden to run the
        // subsearch.
        super(leftOperand, SearchCondition.SearchTermOperator.IN, "");
        this.subengine = subengine;
        this.command = command;
    }

    @Override
    public Set<?> getRightOperand() {
        // The nested search runs on every call and is not cached.
        return subengine.simpleSearch(command);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        if (o == this) {
            return true;
        }
        if (o.getClass() != getClass()) {
            return false;
        }
        JoinSearchCondition other = (JoinSearchCondition)o;
        // The engine and command are compared by identity, so two conditions built separately from
        // equal commands are not equal.
        return super.equals(o) && subengine == other.subengine && command == other.command;
    }

}
