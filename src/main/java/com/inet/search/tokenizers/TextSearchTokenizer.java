/*
 * Turns any value into a set of search tokens. The value's string form is split on whitespace, and
 * each word is then cut at delimiter characters, trimmed of delimiters at both ends, or both,
 * depending on the type bits. The set is then expanded with accent-flattened and umlaut-replaced
 * variants. tokens drives this flow through addTo and normalize, and subclasses may override
 * either one or isDelimiter.
 */
package com.inet.search.tokenizers;

import com.inet.annotations.InternalApi;
import com.inet.search.utils.UmlautsUtils;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The default tokenizer that splits on whitespace and delimiters.
 */
@InternalApi
public class TextSearchTokenizer implements SearchTokenizer {

    /**
     * Also matches the no-break space, which a plain \s does not match.
     */
    private static final Pattern whitespacePattern = Pattern.compile("[\\s\u00A0]");

    @SuppressWarnings("null")
    @Nonnull
    public static final TextSearchTokenizer DEFAULT = new TextSearchTokenizer();

    protected TextSearchTokenizer() {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Set<String> tokens(@Nullable Object value, int type) {
        // A null value gives the empty set and skips normalize.
        if (value == null) {
            return Collections.emptySet();
        }
        HashSet<String> result = new HashSet<>();
        addTo(result, value.toString(), type);
        return normalize(result);
    }

    protected void addTo(@Nonnull HashSet<String> result, @Nonnull String text, int type) {
        String[] split = whitespacePattern.split(text);
        for (String word : split) {
            int len = word.length();
            // With the SEARCH bit set, "foo.bar" gives "foo" and "bar". The i > startIndex check
            // stops runs of delimiters from adding empty tokens.
            if ((type & SearchTokenizer.SEARCH) > 0) {
                // all token for global search
                int startIndex = 0;
                for (int i = 0; i < len; i++) {
                    if (isDelimiter(word.charAt(i))) {
                        if (i > startIndex) {
                            result.add(word.substring(startIndex, i));
                        }
                        startIndex = i + 1;
                    }
                }
                if (startIndex < len) {
                    result.add(word.substring(startIndex, len));
                }
            }
            // With the BOOSTING bit set, only outer delimiters are stripped, so "(foo.bar)" gives
            // "foo.bar". A word made only of delimiters gives "", which normalize drops.
            if ((type & SearchTokenizer.BOOSTING) > 0) {
                // full word for boosting
                int endIndex;
                for (endIndex = len; endIndex > 0 && isDelimiter(word.charAt(endIndex - 1));) {
                    endIndex--;
                }
                int startIndex;
                for (startIndex = 0; startIndex < endIndex && isDelimiter(word.charAt(startIndex));) {
                    startIndex++;
                }
                result.add(word.substring(startIndex, endIndex));
            }
        }
    }

    /**
     * A delimiter.
     *
     * @param c the character
     * @return true if the character is a delimiter
     */
    protected boolean isDelimiter(char c) {
        return "\u00A0 .!?_<>§$%&,:#'´`^|+*~\"/\\()[]={};@-".indexOf(c) >= 0;
    }

    /**
     * Normalize the search tokens
     *
     * @param result the created set
     * @return the set
     */
    protected Set<String> normalize(Set<String> result) {
        if (result.isEmpty()) {
            return result;
        }
        Iterator<String> it = result.iterator();
        // The variants go into a new set while the old set is iterated, so the set being read is
        // never modified.
        result = new HashSet<>();
        while (it.hasNext()) {
            String word = it.next().trim();
            if (!word.isEmpty()) {
                result.add(word);
                result.add(UmlautsUtils.flattenToAscii(word));
                result.add(UmlautsUtils.replaceUmlauts(word));
            }
        }
        return result;
    }

}
