/*
 * Turns a partial query into suggestions, capped at the filter's maximum. Text after the last
 * colon is read as a value for the field named before it, and values of matching tags or token
 * matchers come first; then field names matching each trailing part of the input; then values from
 * suggested tags in descending priority. Tags and matchers set on the filter take the place of the
 * engine's own.
 */
package com.inet.search.index;

import com.inet.lib.util.StringFunctions;
import com.inet.search.SearchTag;
import com.inet.search.SuggestedValue;
import com.inet.search.SuggestedValuesFilter;
import com.inet.search.command.TextSearchCommandBuilder;
import com.inet.search.command.TokenMatcher;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Suggest values for the given filter. Will interpret the input to check if a fieldname with colon can be extracted.
 */
class TagSuggester<ID>
{
    private final IndexSearchEngine<ID> engine;

    /**
     * @param engine the engine to get the tag values from
     */
    TagSuggester(@Nonnull IndexSearchEngine<ID> engine)
    {
        this.engine = engine;
    }
    
    /**
     * 
     * @param filterString the text input to suggest for
     * @param filter the filter
     * @return a list with suggestions
     */
    @Nonnull
    List<SuggestedValue> suggest(String filterString, SuggestedValuesFilter<ID> filter)
    {
        Collection<SearchTag> tags = filter.getSearchTags();
        if (tags == null)
        {
            tags = engine.getTags();
        }
        Collection<TokenMatcher> matchers = filter.getTokenMatchers();
        if (matchers == null)
        {
            matchers = engine.getTokenMatcher();
        }
        return collectSuggestions(filterString, filter.getMaxValues(), tags, matchers, filter.getCondition());
    }

    @Nonnull
    private List<SuggestedValue> collectSuggestions(String filterString, int maxValues, @Nullable Collection<SearchTag> tags, @Nullable Collection<TokenMatcher> matchers, Predicate<ID> condition)
    {
        List<SuggestedValue> result = new ArrayList<>();
        if (StringFunctions.isEmpty(filterString))
        {
            filterString = "";
        }
        // Matching is case-insensitive: input and display names are compared lowercased.
        String filter = filterString.toLowerCase();
        // E.g. "author:jo" gives colonIndex 6, value "jo" and field "author"; without a colon
        // colonIndex is -1 and value is the whole input.
        int colonIndex = filter.lastIndexOf(':');
        boolean unclosedQuote = false;
        String value = filter.substring(colonIndex + 1);
        // An unclosed quote, as in title:"new yo, is dropped and the rest kept as the value; a
        // closed quote, as in "a b", makes the input a plain value with no field part.
        if (value.startsWith("\"") || value.startsWith("'"))
        {
            // check if the quoted value has a end or if we want to commit the quoted string
            unclosedQuote = value.indexOf(value.charAt(0), 1) < 0;
            if (unclosedQuote)
            {
                value = value.substring(1);
            }
            else
            {
                // contains only values, spaces will be accepted in the string
                colonIndex = -1;
            }
        }
        if (colonIndex >= 0)
        {
            String newfilter = filter.substring(0, colonIndex);
            String fvalue = value;
            // fvalue copies value into an effectively final variable for the lambdas.
            addFieldValues(result, maxValues, tags, newfilter, suggestedTag -> engine.createDisplayValuesIterator((SearchTag)suggestedTag, fvalue, condition));
            if (matchers != null)
            {
                addFieldValues(result, maxValues, matchers, newfilter, suggestedTag -> ((TokenMatcher)suggestedTag).createDisplayValuesIterator(fvalue, condition));
            }
            if (result.size() >= maxValues)
            {
                return result;
            }
            // Field values found while the input doesn't end in a space means the value is still
            // being typed, so no field names are mixed in; a trailing space goes on to suggest
            // names for the next word.
            if (result.size() > 0 && !filter.endsWith(" "))
            {
                return result;
            }
            if (unclosedQuote)
            {
                // no field names for an unclosed quote
                return result;
            }
        }
        // suggest field names for each word of the input
        do
        {
            // Each pass tries the remaining text as a name prefix, then drops the first word: "foo
            // ba" tries "foo ba" and then "ba"; after the loop filter holds only the last word.
            addFieldNames(result, filter, tags);
            if (matchers != null)
            {
                addFieldNames(result, filter, matchers);
            }
            int firstSpace = filter.indexOf(' ');
            if (firstSpace < 0)
            {
                break;
            }

            filter = filter.substring(firstSpace + 1);
        }
        while(true);
        if (result.size() >= maxValues)
        {
            return result;
        }

        List<SearchTag> orderedTags = new ArrayList<>(tags);
        // Highest priority first.
        orderedTags.sort((a,b) -> -Integer.compare(a.getPriority(), b.getPriority()));
        // An opening quote is not part of the value to look up.
        if (filter.startsWith("\"") || filter.startsWith("'"))
        {
            filter = filter.substring(1);
        }
        for(SearchTag searchTag : orderedTags)
        {
            if (searchTag.isSuggestedTag())
            {
                Iterator<Object> suggestedValuesIt = engine.createDisplayValuesIterator(searchTag, filter, condition);
                while(suggestedValuesIt.hasNext())
                {
                    Object v = suggestedValuesIt.next();
                    // Null values are skipped and don't count toward the limit.
                    if (v == null)
                    {
                        continue;
                    }
                    String sv = v.toString();
                    result.add(new SuggestedValue(sv, SuggestedValue.SuggestedValueType.VALUE));
                    if (result.size() >= maxValues)
                    {
                        return result;
                    }
                }
            }
        }
        return result;
    }
    
    /**
     * A tag qualifies when the text before the colon equals its lowercased display name or its
     * normalized form, or ends with a space plus either, so earlier words don't block the match;
     * returns as soon as result reaches maxValues.
     */
    private static void addFieldValues(List<SuggestedValue> result, int maxValues, Collection<? extends SuggestedTag> tags, String filter, Function<SuggestedTag, Iterator<?>> valuesFunction)
    {
        for(SuggestedTag searchTag : tags)
        {
            String ltag = searchTag.getDisplayName().toLowerCase();
            String l = TextSearchCommandBuilder.normalizedTagDisplayName(ltag);
            if (filter.equals(l) || filter.endsWith(' ' + l) || filter.equals(ltag) || filter.endsWith(' ' + ltag))
            {
                Iterator<?> valuesIterator = valuesFunction.apply(searchTag);
                while(valuesIterator.hasNext())
                {
                    Object v = valuesIterator.next();
                    if (v == null)
                    {
                        continue;
                    }
                    String sv = v.toString();
                    result.add(new SuggestedValue(sv, SuggestedValue.SuggestedValueType.FIELDVALUE));
                    if (result.size() >= maxValues)
                    {
                        return;
                    }
                }
            }
        }
    }
    
    private static void addFieldNames(List<SuggestedValue> result, String filter, Collection<? extends SuggestedTag> tags)
    {
        for(SuggestedTag searchTag : tags)
        {
            if (searchTag.isSuggestedTag())
            {
                String name = searchTag.getDisplayName();
                String ltag = name.toLowerCase();
                String l = TextSearchCommandBuilder.normalizedTagDisplayName(ltag);
                // Prefix match on either form of the name; an equal entry already in the list is
                // not added twice.
                if (l.startsWith(filter) || ltag.startsWith(filter))
                {
                    SuggestedValue e = new SuggestedValue(name, SuggestedValue.SuggestedValueType.FIELD);
                    if (!result.contains(e))
                    {
                        result.add(e);
                    }
                }
            }
        }
    }

}
