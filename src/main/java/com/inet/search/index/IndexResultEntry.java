package com.inet.search.index;

import com.inet.lib.util.StringFunctions;
import com.inet.search.ResultLineFactory;
import com.inet.search.SearchResultEntry;
import com.inet.search.command.SearchCondition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 *
 * The {@link SearchResultEntry} implementation used for the {@link IndexResultHolder}
 *
 * @param <ID> the generic typ for the entries id
 */
class IndexResultEntry<ID> implements SearchResultEntry
{
    private final ID id;

    private final IndexSearchEngine           engine;

    /**
     * A maps that contains the found tokens for each tag
     */
    @Nonnull
    private final HashMap<String,List<String>> matchedFields = new HashMap<>();

    /**
     * True, if a token matched exactly
     */
    private boolean exactMatch;

    // order (highest wins, means lower comparison wins)
    /**
     * The number of tokens that matches in result for this entry
     */
    private int     matchCount;

    /**
     * The priority based on the matched tags
     */
    private int     priority;

    /**
     * The display name value. It is used for the first result line and for the comparison of two instances.
     */
    private Comparable displayName;

    // result
    /**
     * The first result line. This field is create on demand.
     */
    private String  firstLine;

    /**
     * The second result line. This field is create on demand.
     */
    private String  secondLine;

    /**
     * The factory that is used on request to create {@link #firstLine} and {@link #secondLine}
     */
    private ResultLineFactory lineFactory;

    private Map<String,Object> cacheEntry;
    private String             secondLineKey;
    private List<String>       displayFields;
    private String             textField;
    private String             displayValue;
    private boolean            prefixMatch;

    /**
     * Create a new instance.
     *
     * @param id the unique id of this entry
     * @param exact true, if the token match exactly
     * @param field the tag for which a token was found in this entry
     * @param token the found token
     * @param engine the index search engine
     * @param condition The current condition
     */
    IndexResultEntry( ID id, boolean exact, String field, String token, @Nullable IndexSearchEngine engine, SearchCondition condition )
    {
        this.id = id;
        this.engine = engine;

        addMatch( exact, field, token, condition );
    }

    void incrementMatchCount()
    {
        matchCount++;
    }

    void addMatch( boolean exact, String field, String token, SearchCondition condition )
    {
        // Only the first field matched by a text-expression condition is remembered; later text
        // matches do not replace it.
        if( textField == null && condition != null && condition.isFromTextExpression() )
        {
            textField = field;
        }

        // An empty token still records the text field above but adds no matched field and does not
        // set the exact flag.
        if( StringFunctions.isEmpty( token ) )
        {
            return;
        }
        // The exact flag only moves from false to true, so one exact match is enough.
        if( exact )
        {
            this.exactMatch = exact;
        }
        List<String> list = matchedFields.get( field );
        if( list == null )
        {
            list = new ArrayList<>();
            matchedFields.put( field, list );
        }
        // Tokens are kept per field without duplicates and in first-seen order, so index 0 is the
        // earliest token for that field.
        if( !list.contains( token ) )
        {
            list.add( token );
        }
    }

    @Override
    public void setResultLinesFactory( ResultLineFactory resultLineFactory )
    {
        this.lineFactory = resultLineFactory;
    }

    @Override
    public void setCacheEntry( Map cacheEntry )
    {
        this.cacheEntry = cacheEntry;

        // The display value and the prefix flag are only computed when an engine is present and a
        // text-expression field matched; otherwise both stay unset and only affect ordering as a
        // tie.
        if( engine != null && textField != null )
        {
            Object value = cacheEntry.get( textField );
            if( value != null )
            {
                displayValue = engine.getTag( textField ).getDisplayValue( value );

                if( displayValue != null )
                {
                    List<String> list = matchedFields.get( textField );
                    if( list != null )
                    {
                        String token = list.get( 0 );
                        // The display value is lowercased before the comparison but the token is
                        // not, so this only matches when the token is already lowercase.
                        prefixMatch = displayValue.toLowerCase().startsWith( token );
                    }
                }
            }
        }
    }

    @Override
    public void setFieldsInculdeInDisplayName( List fieldsIncludeInDisplayName )
    {
        this.displayFields = fieldsIncludeInDisplayName;
    }

    @Override
    public void setDisplayName( @Nullable Comparable value )
    {
        this.displayName = value;
    }

    @Override
    public void setFieldKeyForSecondResultLine( String fieldKeyForSecondResultLine )
    {
        this.secondLineKey = fieldKeyForSecondResultLine;
    }

    /**
     * Set the priority for this entry depending on the tags that matches the priority
     * @param priority the priority
     */
    void setPriority( int priority )
    {
        this.priority = priority;
    }

    @Override
    public ID getId()
    {
        return id;
    }

    @Override
    public String getFirstResultLine()
    {
        // Both lines are built lazily once and cached; the line factory and the cache entry must
        // be set before the first call.
        if( firstLine == null )
        {
            String displayName = this.displayName == null ? null : this.displayName.toString();
            firstLine = lineFactory.createFirstResultLine( matchedFields, displayName, displayFields );
        }
        return firstLine;
    }

    @Override
    public String getSecondResultLine()
    {
        if( secondLine == null )
        {
            secondLine = lineFactory.createSecondResultLine( matchedFields, cacheEntry, secondLineKey, engine );
        }
        return secondLine;
    }

    /**
     * Get all fields for this entry in which the search entry matches.
     *
     * @return A Set containing all matched fields.
     */
    @Override
    public Set<String> getMatchedFields()
    {
        return matchedFields.keySet();
    }

    /**
     * Check whether the last search word found for the secondLineKey is a prefix of its value
     *
     * @return Returns true if one of the search word matches the secondLineKey.
     */
    boolean matchesSecondLineKey()
    {
        List<String> tokens = matchedFields.get( secondLineKey );
        if( tokens != null && !tokens.isEmpty() )
        {
            // The last token recorded for the field is used as the filter.
            String filter = tokens.get( tokens.size() - 1 ).toLowerCase();
            Object value = cacheEntry.get( secondLineKey );
            String secondString = value == null ? "" : value.toString();
            if( secondString.toLowerCase().startsWith( filter ) )
            {
                return true;
            }
        }
        return false;
    }

    /**
     * The ordering is most matches, then highest priority, exact match, display-value prefix
     * match, second-line prefix match, display value by collator, then display name. Higher or
     * true values sort first, and nulls sort last.
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public int compareTo( SearchResultEntry<ID> other )
    {
        IndexResultEntry<ID> otherEntry = (IndexResultEntry<ID>)other;

        if( matchCount != otherEntry.matchCount )
        {
            return matchCount > otherEntry.matchCount ? -1 : 1;
        }
        if( priority != otherEntry.priority )
        {
            return priority > otherEntry.priority ? -1 : 1;
        }
        if( exactMatch != otherEntry.exactMatch )
        {
            return exactMatch ? -1 : 1;
        }
        if( prefixMatch != otherEntry.prefixMatch )
        {
            return prefixMatch ? -1 : 1;
        }
        // prefer entries whose second line value starts with the search word
        if( matchesSecondLineKey() != otherEntry.matchesSecondLineKey() )
        {
            return matchesSecondLineKey() ? -1 : 1;
        }
        if(displayValue != otherEntry.displayValue)
        {
            // Reference inequality is only a shortcut; equal strings held in different objects
            // still go to the collator, which returns 0.
            int c = displayValue == null ? 1 : otherEntry.displayValue == null ? -1 : StringFunctions.getCollator().compare( displayValue, otherEntry.displayValue );
            if( c != 0 )
            {
                return c;
            }
        }
        // followed by alphabetical order
        return displayName == otherEntry.displayName ? 0 : ( displayName == null ? 1 : ( otherEntry.displayName == null ? -1 : ( displayName.getClass() == String.class ? StringFunctions.getCollator().compare( (String)displayName, (String)otherEntry.displayName ) : displayName.compareTo( otherEntry.displayName ) ) ) );
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    @Override
    public int compareTo( Object other )
    {
        return compareTo( (SearchResultEntry<ID>)other );
    }
}
