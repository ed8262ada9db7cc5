package com.inet.search.command;

import com.inet.annotations.InternalApi;

import java.util.Arrays;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This class represents a search term, which compares a search field with a value
 */
@InternalApi
public class SearchCondition implements SearchExpression {

    /**
     * The operators for the searchterms.
     */
    public static enum SearchTermOperator {
        /**
         * matches a term exactly
         */
        Equals,
        /**
         * matches Map with the equality matching against the key
         */
        KeyEquals,
        /**
         * searches for values that starting with the given string.
         */
        StartsWith,
        /**
         * searches for values that contains the given string.
         */
        Contains,
        /**
         * searches for values greater then the given string.
         */
        GT,
        /**
         * searches for values greater equals then the given string.
         */
        GE,
        /**
         * searches for values less then the given string.
         */
        LT,
        /**
         * searches for values less equals then the given string.
         */
        LE,
        /**
         * Searches for values between the given range. The range can be String [min, max], Number [min,max]
         */
        BETWEEN,
        /**
         * negated {@link #BETWEEN}.
         */
        NOT_BETWEEN,
        /**
         * Search all objects, where the field matches to each one of a list of operands
         */
        IN
    }

    private final String leftOperand;

    private final SearchTermOperator operator;

    private final Object rightOperand;

    private final boolean fromTextParser;

    /**
     * Create SearchTerm with searching a tag.
     *
     * @param leftOperand the tag to find
     * @param searchTermOperator searching operator
     * @param rightOperand search object
     */
    public SearchCondition(@Nullable String leftOperand, @Nonnull SearchTermOperator searchTermOperator, @Nullable Object rightOperand) {
        this(leftOperand, searchTermOperator, rightOperand, false);
    }

    /**
     * Create SearchTerm with searching a tag.
     *
     * @param leftOperand the tag to find
     * @param searchTermOperator searching operator
     * @param rightOperand search object
     * @param fromTextParser flag to give the information if this expression is created from text parsing
     */
    SearchCondition(@Nullable String leftOperand, @Nonnull SearchTermOperator searchTermOperator, @Nullable Object rightOperand, boolean fromTextParser) {
        Objects.requireNonNull(searchTermOperator);
        // A condition without a tag searches all fields and so needs a value to search for.
        if (leftOperand == null) {
            Objects.requireNonNull(rightOperand);
        }
        this.leftOperand = leftOperand;
        this.operator = searchTermOperator;
        this.rightOperand = rightOperand;
        this.fromTextParser = fromTextParser;
    }

    /**
     * Initialize a search expression with another expression, but set a different operator.
     *
     * @param condition the search condition
     * @param searchTermOperator searching operator
     */
    public SearchCondition(SearchCondition condition, @Nonnull SearchTermOperator searchTermOperator) {
        this(condition.leftOperand, searchTermOperator, condition.rightOperand, condition.fromTextParser);

    }

    /**
     * Returns the field identifier or null.
     *
     * @return the leftOperand
     */
    @Nullable
    public String getLeftOperand() {
        return leftOperand;
    }

    /**
     * Returns the search operator.
     *
     * @return the operator
     */
    @Nonnull
    public SearchTermOperator getOperator() {
        return operator;
    }

    /**
     * Returns the search object.
     *
     * @return the searchObject
     */
    @Nonnull
    public Object getRightOperand() {
        return rightOperand;
    }

    @Override
    public Type getType() {
        return Type.Condition;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isEmpty() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // fromTextParser is not part of equality or the hash code. Array operands, for example
        // BETWEEN ranges, are hashed by content, as equals compares them.
        return Arrays.deepHashCode(new Object[]{leftOperand, operator, rightOperand});
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        SearchCondition sc = (SearchCondition)obj;
        // deepEquals also compares array operands by content, for example BETWEEN ranges.
        return Objects.equals(leftOperand, sc.leftOperand) && Objects.equals(operator, sc.operator) && Objects.deepEquals(rightOperand, sc.rightOperand);
    }

    /**
     * Get the flag, that give the information if this expression is created from text parsing.
     *
     * @return true if this was created out of the textparser
     */
    public boolean isFromTextExpression() {
        return fromTextParser;
    }
}
