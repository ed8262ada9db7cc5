/*
 * Key for listeners on a non-exact condition, pairing the condition's value with its operator;
 * equals and hashCode use both, so listeners of the same condition share one entry. matches tells
 * whether a changed token falls under the condition.
 */
package com.inet.search.index;

import com.inet.search.command.SearchCondition;

import javax.annotation.Nonnull;

/**
 * Condition with a reference or coded data value.
 */
class TokenKey
{
    private final Object value;
    private final SearchCondition.SearchTermOperator operator;

    /**
     * Create a key to index a listener
     */
    public TokenKey(@Nonnull Object value, @Nonnull SearchCondition.SearchTermOperator operator)
    {
        // Exact-match operators are rejected because those listeners are kept per token; Contains
        // and StartsWith store the value as a String.
        switch(operator)
        {
            case Equals:
            case KeyEquals:
            case IN:
                throw new IllegalArgumentException();
            case Contains:
            case StartsWith:
                value = value.toString();
                break;
            default:
        }
        this.value = value;
        this.operator = operator;
    }

    boolean matches(@Nonnull Comparable token)
    {
        switch(operator)
        {
            case Contains:
                // Text operators only apply to String tokens; other tokens fall through to false,
                // as does any operator not listed.
                if (token.getClass() == String.class)
                {
                    return ((String)token).contains((String)value);
                }
                break;
            case StartsWith:
                if (token.getClass() == String.class)
                {
                    return ((String)token).startsWith((String)value);
                }
                break;
            case GT:
                // The token is compared to the stored value, e.g. GT with 5 matches token 7 but
                // not 5.
                return token.compareTo(value) > 0;
            case GE:
                return token.compareTo(value) >= 0;
            case LT:
                return token.compareTo(value) < 0;
            case LE:
                return token.compareTo(value) <= 0;
            case BETWEEN:
                // The value must be a two-element array and the bounds are inclusive, so BETWEEN
                // [1,3] matches 3 while NOT_BETWEEN matches 0 or 4.
                Object[] range = (Object[])value;
                return token.compareTo(range[0]) >= 0 && token.compareTo(range[1]) <= 0;
            case NOT_BETWEEN:
                range = (Object[])value;
                return token.compareTo(range[0]) < 0 || token.compareTo(range[1]) > 0;
            default:
        }
        return false;
    }

    @Override
    public int hashCode()
    {
        final int PRIME = 31;
        return value.hashCode() * PRIME + operator.hashCode();
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (obj == null)
        {
            return false;
        }
        if (getClass() != obj.getClass())
        {
            return false;
        }
        TokenKey other = (TokenKey)obj;
        return operator == other.operator && value.equals(other.value);
    }
    
}
