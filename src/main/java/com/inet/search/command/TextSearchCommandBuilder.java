package com.inet.search.command;

import com.inet.annotations.InternalApi;
import com.inet.http.servlet.ClientLocale;
import com.inet.search.SearchTag;
import com.inet.search.command.SearchCondition.SearchTermOperator;
import com.inet.search.index.IndexSearchEngine;
import com.inet.search.index.SuggestedTag;
import com.inet.search.tokenizers.SearchTokenizer;
import com.inet.search.tokenizers.TextSearchTokenizerWithoutNormalize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Tool to parse a search phrase to a {@link SearchCommand}.
 */
@InternalApi
public class TextSearchCommandBuilder
{

    private final String                               phrase;

    private final IndexSearchEngine<?>                 searchEngine;

    /**
     * Token matchers to handle search phrase tokens for search conditions and filter. They will be used before the token
     * matchers defined in {@link IndexSearchEngine#getTokenMatcher()}.
     */
    private List<TokenMatcher>                         tokenMatchers;

    /**
     * Creates a builder for the given search phrase.
     * 
     * @param searchEngine the engine reference for the index
     * @param searchPhrase the search phrase to search
     */
    public TextSearchCommandBuilder( IndexSearchEngine<?> searchEngine, String searchPhrase )
    {
        // A null phrase becomes empty, so parsing yields an empty AND expression and only the tag
        // boosting.
        phrase = searchPhrase == null ? "" : searchPhrase;
        this.searchEngine = searchEngine;
    }

    /**
     * Add a matcher for the search phrase passed to the constructor.
     * 
     * @param tokenMatcher a matcher of this instance has the highest priority in context of other token matchers.
     */
    public void addTokenMatcher( @Nonnull TokenMatcher tokenMatcher )
    {
        if( tokenMatchers == null )
        {
            tokenMatchers = new ArrayList<>();
        }
        tokenMatchers.add( tokenMatcher );
    }

    /**
     * Parse the search phrase.
     * 
     * @return command with the search expressions
     */
    @Nonnull
    public SearchCommand build()
    {
        AndSearchExpression andExpression = new AndSearchExpression();
        Map boosting = new HashMap<>();
        SearchCommand command = new SearchCommand( andExpression, boosting );

        // The phrase is lowercased before lexing; tag keys in the tag map are lowercased too, so
        // "Title:" matches a tag shown as "Title".
        parsePhrase( phrase.toLowerCase(), command );

        // Boosting is filled after parsing and maps every defined tag to its priority, whether or
        // not the phrase used it.
        for( SearchTag definedTag : searchEngine.getTags() )
        {
            boosting.put( definedTag.getTag(), definedTag.getPriority() );
        }

        return command;
    }

    /**
     * Parse the search phrase using the given locale as thread locale.
     * 
     * @param locale the locale to use
     * @return command with the search expressions
     */
    public SearchCommand build( Locale locale )
    {
        // The previous thread locale is restored in finally, so an exception from build does not
        // leak the given locale to later work on this thread.
        Locale old = ClientLocale.getThreadLocale();
        try
        {
            ClientLocale.setThreadLocale( locale );
            return build();
        }
        finally
        {
            ClientLocale.setThreadLocale( old );
        }
    }

    /**
     * Parse the search phrase.
     * 
     * @param phrase the search phrase to parse.
     * @param command the command to fill with the parsed expressions
     */
    private void parsePhrase( String phrase, SearchCommand command )
    {
        // The tag map is built lazily on the first FIELDNAME token, so phrases without a colon
        // never query the engine's tags or matchers.
        Map<String, SuggestedTag> tagMap = null;
        SuggestedTag currentTag = null;
        SearchPhraseLexer lexer = new SearchPhraseLexer( phrase );
        outer: for( ;; )
        {
            final int token = lexer.nextToken();
            switch( token )
            {
                case SearchPhraseLexer.END:
                    // A trailing "name:" with nothing after it still adds the tag with an empty
                    // value, which matches everything that has the tag.
                    if( currentTag != null )
                    {
                        addTagValue( currentTag, "", command, false );
                    }
                    break outer;
                case SearchPhraseLexer.QUOTE:
                    addTagValue( currentTag, lexer.token(), command, true );
                    currentTag = null;
                    break;
                case SearchPhraseLexer.FIELDNAME:
                    tagMap = buildTagMap( tagMap );
                    String txt = lexer.token();
                    for( Map.Entry<String, SuggestedTag> entry : tagMap.entrySet() )
                    {
                        String key = entry.getKey();
                        // A FIELDNAME token holds all text before the colon, e.g. "foo bar title";
                        // the tag name is found as a suffix and the rest becomes the previous
                        // tag's value or plain terms.
                        if( txt.endsWith( key ) )
                        {
                            int index = txt.length() - key.length();
                            // With index 0 the whole token is the tag name; with index > 0 the
                            // suffix must follow a space, so "subtitle" does not match a tag
                            // "title".
                            if( index > 0 )
                            {
                                if( txt.charAt( index - 1 ) != ' ' )
                                {
                                    // We found a substring of a tag, not the full tag.
                                    continue;
                                }
                                // the text before the tags name becomes the value of the current tag
                                addTagValue( currentTag, txt.substring( 0, index ), command, false );
                                currentTag = null;
                            }
                            if( currentTag != null )
                            {
                                // a previous tag without value gets an empty value
                                addTagValue( currentTag, "", command, false );
                                currentTag = null;
                            }
                            currentTag = entry.getValue();
                            // The tag waits for its value in the next token; continue outer skips
                            // adding the FIELDNAME text as terms.
                            continue outer;
                        }
                    }
                    // No tag name matched, so the text before the colon is treated as a value for
                    // the pending tag or as plain terms.
                    addTagValue( currentTag, txt, command, false );
                    currentTag = null;
                    break;
                case SearchPhraseLexer.TOKENS:
                    addTagValue( currentTag, lexer.token(), command, false );
                    currentTag = null;
                    break;
            }
        }
    }

    /**
     * Use the value for a tag.
     * 
     * @param currentTag the tag to examine
     * @param value the value to use
     * @param command the command to change, if desired
     * @param withQuote true if the value has quotes
     */
    @SuppressWarnings("unchecked")
    private void addTagValue( @Nullable SuggestedTag currentTag, @Nonnull String value, SearchCommand command, boolean withQuote )
    {
        if( currentTag == null )
        {
            addTerms( null, value, command, withQuote );
        }
        else if( currentTag instanceof SearchTag )
        {
            // An empty value becomes a StartsWith condition with an empty term, so every entry
            // that has the tag matches.
            if( value.isEmpty() )
            {
                // the value is empty, so we have to display all search results that have the tag
                addTermCondition( command, ((SearchTag)currentTag).getTag(), value, SearchTermOperator.StartsWith );
            }
            else
            {
                SearchTag tag = (SearchTag)currentTag;
                addTerms( tag, value, command, withQuote );
            }
        }
        else
        {
            // TokenMatcher is used to perform a search for the given value and add the result to the command. It is
            // possible that more then one token was separated by space.
            String[] nextTokens;
            SearchExpression expression;
            Predicate filter;
            if( !withQuote )
            {
                // An unquoted value is split at the first whitespace; only the first word goes to
                // the matcher, and the rest is added as plain terms below.
                nextTokens = value.split( "\\s", 2 );
                value = nextTokens[0];
            }
            else
            {
                nextTokens = null;
            }
            switch( ((TokenMatcher)currentTag).getType() )
            {
                case Condition:
                    expression = ((ConditionTokenMatcher)currentTag).createSearchExpression( value, withQuote );
                    addExpression( command, expression );
                    break;
                case Filter:
                    filter = ((FilterTokenMatcher)currentTag).createSearchFilter( value );
                    // A null filter means the value is not recognised, so the matcher's display
                    // name and the value are both searched as text.
                    if( filter != null )
                    {
                        command.addFilter( filter );
                    }
                    else
                    {
                        // token hasn't matched one of the search filter, so handle it like a normal text.

                        // first the token itself -> so like Modified:Undo (Modified:=Undo)
                        addTerms( null, currentTag.getDisplayName().toLowerCase(), command, false );
                        // now the value
                        addTerms( null, value, command, false );
                    }
                    break;
            }
            if( nextTokens != null && nextTokens.length >= 2 )
            {
                // we had multiple words but are finished with the first -> take the other part(s) as token
                addTerms( null, nextTokens[1], command, withQuote );
            }
        }
    }

    @Nonnull
    private Map<String, SuggestedTag> buildTagMap( Map<String, SuggestedTag> tagMap )
    {
        if( tagMap == null )
        {
            tagMap = new LinkedHashMap<>();
            for( SearchTag simpleTag : searchEngine.getTags() )
            {
                // Each tag is registered under its lowercased display name and under its dashed
                // form, e.g. "due date" and "due-date", since a phrase tag cannot contain spaces.
                String displayName = simpleTag.getDisplayName().trim().toLowerCase();
                tagMap.put( displayName, simpleTag );
                displayName = normalizedTagDisplayName( displayName );
                tagMap.put( displayName, simpleTag );
            }
            // Matchers are added after tags, and the builder's own matchers come last, so on the
            // same key a later put overwrites an earlier one.
            addMatcherEntries( searchEngine.getTokenMatcher(), tagMap );
            addMatcherEntries( tokenMatchers, tagMap );
        }
        return tagMap;
    }

    private static void addMatcherEntries( @Nullable List<TokenMatcher> matchers, @Nonnull Map<String, SuggestedTag> tagMap )
    {
        if( matchers != null )
        {
            for( TokenMatcher condition : matchers )
            {
                String displayName = condition.getDisplayName().trim().toLowerCase();
                tagMap.put( displayName, condition );
                displayName = normalizedTagDisplayName( displayName );
                tagMap.put( displayName, condition );
            }
        }
    }

    private void addTerms( @Nullable SearchTag tag, String text, SearchCommand command, boolean withQuote )
    {
        SearchTokenizer tokenizer;
        String tagValue;
        if( tag != null )
        {
            tagValue = tag.getTag();
            tokenizer = tag.getTokenizer();
            if( tokenizer == null )
            {
                tokenizer = TextSearchTokenizerWithoutNormalize.DEFAULT;
            }
        }
        else
        {
            tagValue = null;
            tokenizer = TextSearchTokenizerWithoutNormalize.DEFAULT;
        }

        // Empty pieces from repeated whitespace are skipped below; unquoted terms take the
        // operator from their prefix.
        String[] terms = text.split( "\\s" );
        for( String term : terms )
        {
            if( term.isEmpty() )
            {
                continue;
            }
            SearchTermOperator operator;
            if( withQuote )
            {
                operator = SearchTermOperator.Equals;
            }
            else if( term.startsWith( "*" ) )
            {
                // a leading * searches for "contains"
                operator = SearchTermOperator.Contains;
                term = term.substring( 1 );
            }
            else if( term.startsWith( ">=" ) )
            {
                operator = SearchTermOperator.GE;
                term = term.substring( 2 );
            }
            else if( term.startsWith( "<=" ) )
            {
                operator = SearchTermOperator.LE;
                term = term.substring( 2 );
            }
            else if( term.startsWith( ">" ) )
            {
                operator = SearchTermOperator.GT;
                term = term.substring( 1 );
            }
            else if( term.startsWith( "<" ) )
            {
                operator = SearchTermOperator.LT;
                term = term.substring( 1 );
            }
            else
            {
                operator = SearchTermOperator.StartsWith;
            }
            // tokenizer mode 1 for search tokens, mode 2 for the boosting token
            Set<String> tokens = tokenizer.tokens( term, SearchTokenizer.SEARCH );
            for( String token : tokens )
            {
                addTermCondition( command, tagValue, token, operator );
            }
            Set<String> boostTokens = tokenizer.tokens( term, SearchTokenizer.BOOSTING );
            if( boostTokens.size() > 0 )
            {
                // normally only one; still, we don't know the order... Could be we add the same twice, but that's fine.
                String token = boostTokens.iterator().next();
                // The boost token is added only when it differs from the search tokens, so the
                // same term is not boosted twice.
                if( !tokens.contains( token ) )
                {
                    command.addVisibleBoostingExpression( new SearchCondition( tagValue, SearchTermOperator.StartsWith, token, true ) );
                }
            }

            // Without quotes only the first word belongs to the tag, e.g. "title:foo bar" searches
            // foo in the tag and bar in all fields.
            if( !withQuote )
            {
                // we will process only the first term for no quotes with the tag
                tagValue = null;
                tokenizer = TextSearchTokenizerWithoutNormalize.DEFAULT;
            }
        }
    }

    private static void addTermCondition( SearchCommand command, String tagValue, @Nonnull String tokenText, @Nonnull SearchTermOperator operator )
    {
        addExpression( command, new SearchCondition( tagValue, operator, tokenText, true ) );
    }

    private static void addExpression( SearchCommand command, SearchExpression expression )
    {
        AndSearchExpression andExpression = command.getSearchExpression();
        // The AND expression skips conditions it already contains, so repeated words add only one
        // condition.
        if( !andExpression.contains( expression ) )
        {
            andExpression.add( expression );
        }
    }

    /**
     * In a search phrase a tag may content no white spaces. All spaces of the displayName will be replaces with a dash "-".
     * 
     * @param displayName the display name of the tag
     * @return the tag of the given displayName.
     */
    @Nonnull
    public static String normalizedTagDisplayName( @Nonnull String displayName )
    {
        return displayName.replace( ' ', '-' );
    }
}
