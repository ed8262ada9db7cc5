package com.inet.search.index;

import com.inet.search.DisplayNameCustomizer;
import com.inet.search.DisplayNameWithListOfIncludedFields;
import com.inet.search.ResultLineFactory;
import com.inet.search.SearchResultEntry;
import com.inet.search.SearchTag;
import com.inet.search.command.AndSearchExpression;
import com.inet.search.command.SearchCondition;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * Completes a {@link SearchResultEntry} with the display name, the key for the second result line and the result line
 * factory.
 */
public class SearchResultEntryAdjuster<ID>
{
    private final ResultLineFactory                       resultLineFactory;

    private final DisplayNameCustomizer                   displayNameCustomizer;

    private final SearchTagProvider                       searchTagProvider;

    private final List<String>                            textSearchFields;

    private final AndSearchExpression                     searchExpression;

    /**
     * @param resultLineFactory {@link ResultLineFactory}
     * @param displayNameCustomizer {@link DisplayNameCustomizer}
     * @param searchTagProvider {@link SearchTagProvider}
     * @param searchExpression the search expression
     */
    public SearchResultEntryAdjuster( @Nonnull ResultLineFactory resultLineFactory, @Nonnull DisplayNameCustomizer displayNameCustomizer,
                                      @Nonnull SearchTagProvider searchTagProvider, @Nonnull AndSearchExpression searchExpression )
    {
        super();
        this.resultLineFactory = resultLineFactory;
        this.displayNameCustomizer = displayNameCustomizer;
        this.searchExpression = searchExpression;
        this.searchTagProvider = searchTagProvider;
        // Sorted by descending priority, so higher-priority tags come first and win in the
        // second-line lookups below; equal priorities keep their provider order because the list
        // sort is stable.
        List<SearchTag> tagsList = new ArrayList<>( searchTagProvider.getTags() );
        Collections.sort( tagsList, ( o1, o2 ) -> {
            return Integer.compare( o2.getPriority(), o1.getPriority() );
        } );

        // Only tags flagged for text search are candidates for the second result line, kept in the
        // priority order from above.
        this.textSearchFields = tagsList.stream().filter( SearchTag::isSuggestedTag ).map( SearchTag::getTag )
                                        .collect( Collectors.toList() );
    }

    /**
     * Main method - should be called for each {@link SearchResultEntry}.
     *
     * @param resultEntry {@link SearchResultEntry}
     * @param cacheEntry {@link Map}
     */
    public void processEntry( @Nonnull SearchResultEntry<ID> resultEntry, @Nonnull Map<String, Object> cacheEntry )
    {
        DisplayNameWithListOfIncludedFields displayNameAndListOfIncludedFieldsFor =
                        displayNameCustomizer.getDisplayNameAndListOfIncludedFieldsFor( searchTagProvider, cacheEntry );
        List<String> includedFields = displayNameAndListOfIncludedFieldsFor.getIncludedFields();
        // A field named in the query itself is tried first, but only while the entry actually
        // holds a value for it.
        String keyForSecondLine = findLastConditionKey( searchExpression, includedFields );
        // Falls back when the query names no usable field or the entry is empty for it, e.g. the
        // field maps to null, "" or an empty collection.
        if( keyForSecondLine == null || !hasValue( cacheEntry.get( keyForSecondLine ) ) )
        {
            keyForSecondLine = findSecondLineKey( cacheEntry, resultEntry.getMatchedFields(), includedFields );
        }
        resultEntry.setFieldsInculdeInDisplayName( displayNameAndListOfIncludedFieldsFor.getIncludedFields() );
        resultEntry.setDisplayName( displayNameAndListOfIncludedFieldsFor.getName() );
        resultEntry.setFieldKeyForSecondResultLine( keyForSecondLine );
        resultEntry.setResultLinesFactory( resultLineFactory );
        resultEntry.setCacheEntry( cacheEntry );
    }

    /**
     * Find the key that should be placed in the second row of the search result
     *
     * @param cacheEntry the values of the entry
     * @param matchedFields the fields that matched the search
     * @param includedFields the fields that are part of the display name
     * @return the key or null
     */
    private String findSecondLineKey( Map<String, Object> cacheEntry, Set<String> matchedFields, List<String> includedFields )
    {
        /*
         * If a non-name field was found then it has priority. Otherwise the other text search fields
         * are used
         */

        // included in search and empty in name
        for( String textField : textSearchFields )
        {
            // First pass: a matched text field not already shown in the display name takes
            // priority.
            if( !includedFields.contains( textField ) && matchedFields.contains( textField ) && hasValue( cacheEntry.get( textField ) ) )
            {
                return textField;
            }
        }

        // not included in search and empty in name
        for( String textField : textSearchFields )
        {
            // Second pass: any other text field with a value, so the second line is filled even
            // when only name fields matched.
            if( !matchedFields.contains( textField ) && !includedFields.contains( textField ) && hasValue( cacheEntry.get( textField ) ) )
            {
                return textField;
            }
        }
        // Null when every text field is empty or already part of the display name.
        return null;
    }

    private static boolean hasValue( Object value )
    {
        if( value == null )
        {
            return false;
        }

        // An empty collection counts as no value even though its string form is not empty.
        if( value instanceof Collection )
        {
            Collection<?> valueCollection = (Collection<?>)value;
            if( valueCollection.isEmpty() )
            {
                return false;
            }
        }

        // Any other object counts as a value unless its string form is empty.
        return !value.toString().isEmpty();
    }

    /**
     * Find the last condition key of the query that is a text search field and not part of the name, to show it in the
     * second line.
     *
     * @param searchExpression the search expression
     * @param nameFields the fields that are part of the display name
     * @return the key or null
     */
    private String findLastConditionKey( AndSearchExpression searchExpression, List<String> nameFields )
    {
        // Only a plain conjunction of conditions is used; any nested expression gives no key.
        if( !searchExpression.stream().allMatch( ( t ) -> t instanceof SearchCondition ) )
        {
            return null;
        }

        // Walks from the last condition backwards, so the last qualifying condition is returned.
        for( int n = searchExpression.size() - 1; n >= 0; n-- )
        {
            String conditionKey = ( (SearchCondition)searchExpression.get( n ) ).getLeftOperand();
            if( conditionKey == null )
            {
                // A condition without a left operand (free text) is skipped.
                continue;
            }
            if( textSearchFields.contains( conditionKey ) && !nameFields.contains( conditionKey ) )
            {
                return conditionKey;
            }
        }
        return null;
    }
}
