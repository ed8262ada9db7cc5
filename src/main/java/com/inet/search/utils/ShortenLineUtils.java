package com.inet.search.utils;

import com.inet.shared.search.PositiveIntRange;

import java.util.List;

/**
 * Tools for shorting search results.
 */
public class ShortenLineUtils {

    /**
     * Place marker inserted after umlauts to keep ranges correct
     */
    public static final String SPACE_MAKER = "\u2017";

    /**
     * The character of {@link #SPACE_MAKER}
     */
    public static final char   CHAR_SPACE_MAKER = 0x2017;

    /**
     * The ellipsis character
     */
    public static final char   ELLIPSIS_CHARACTER = '\u2026';

    /**
     * Shorten the text line if it is longer than {@code maxNumberOfCharactersInResultLine}. The text line will be cut
     * off at the first space after or the last space before {@code maxNumberOfCharactersInResultLine}. If there is no
     * such space, it will be cut off at {@code maxNumberOfCharactersInResultLine}. An ellipsis is appended.
     * 
     * @param textLine is the text line which should be shortened
     * @param mayLeaveMoreCharactersThanAllowed true to cut at the first space after the limit, false to cut at the last space before it
     * @param maxNumberOfCharactersInResultLine the maximum number of characters
     * @return the shortened or unchanged text line
     */
    public static String shortenIfNecessary(final String textLine,
                                            final boolean mayLeaveMoreCharactersThanAllowed,
                                            final int maxNumberOfCharactersInResultLine) {
        // Lines within the limit are returned unchanged without an ellipsis.
        if( textLine.length() > maxNumberOfCharactersInResultLine ) {
            int index = -1;
            if( mayLeaveMoreCharactersThanAllowed) {
                // Searches for a space at or after the limit, so the result can be longer than the
                // limit.
                index = textLine.indexOf(' ', maxNumberOfCharactersInResultLine);
            } else {
                // Searches for a space at or before the limit; a space at index 0 cuts to an empty
                // string plus the ellipsis.
                index = textLine.lastIndexOf(' ', maxNumberOfCharactersInResultLine);
            }
            if(index == -1) {
                // With no space found the line is cut hard at the limit, e.g. limit 5 on
                // "abcdefgh" gives "abcde…".
                index = maxNumberOfCharactersInResultLine;
            }
            return textLine.substring(0, index) + ELLIPSIS_CHARACTER;
        }

        return textLine;
    }

    /**
     * Shorten the result line around the last of the {@code matchedValues} and return it with the used range.
     */
    public static ShortenedLineHolder shortenResultLine( String resultLine,
                                                         final List<String> matchedValues,
                                                         final int maxNumberOfCharactersInResultLine ) {
        // A short line keeps its text and has a null range, so callers must handle the null.
        if( resultLine.length() <= maxNumberOfCharactersInResultLine ) {
            return new ShortenedLineHolder( resultLine, null );
        }

        // We cannot work with umlauts, because the range is important and it can happen that the
        // replaceUmlauts() method return a longer string than expected.
        // When calculating the range, we have to take this into account and replace the umlauts by a
        // single placemarker
        String textBeforeShortening = resultLine;
        // Offsets are computed on this normalized, lower-cased copy; replaceWithPlaceMakers pads
        // the original to the same length for each umlaut that becomes two letters.
        textBeforeShortening = UmlautsUtils.replaceUmlauts( textBeforeShortening );
        textBeforeShortening = UmlautsUtils.flattenToAscii(textBeforeShortening).toLowerCase();

        // Use the last matched value
        String lastElementOfMatchedValues = matchedValues.get( matchedValues.size() - 1 );
        // The match is looked up as given, so matched values should already be lower case; with no
        // match the range starts at 0.
        int startIndexOfRange = getStartIndex(textBeforeShortening, lastElementOfMatchedValues);

        int from, to;
        if(lastElementOfMatchedValues.length() >= maxNumberOfCharactersInResultLine) {
            // Choose area of lastElementOfMatchedValues as result
            int offsetToCompensateHiddenCharacters = lastElementOfMatchedValues.length() - maxNumberOfCharactersInResultLine;
            // Skips the excess of an overlong match, e.g. a 12-character match with a limit of 10
            // starts 2 characters into it.
            from = startIndexOfRange + offsetToCompensateHiddenCharacters;
            // we still add a bit before the result that the user can see that we cut off something
            int addExtra = Math.min( textBeforeShortening.length() - (from + maxNumberOfCharactersInResultLine), 3 );
            from += addExtra;
            to = Math.min( from + maxNumberOfCharactersInResultLine, textBeforeShortening.length() );
        } else {
            // lastElementOfMatchedValues is shorter than maxNumberOfCharactersInResultLine, therefore we use
            // this as grit of our range and span the range to the desired number of characters
            PositiveIntRange range = new PositiveIntRange( startIndexOfRange, startIndexOfRange + lastElementOfMatchedValues.length() );

            PositiveIntRange shortenedRange = expandRange( textBeforeShortening, range, maxNumberOfCharactersInResultLine );
            from = shortenedRange.getLeft();
            to = shortenedRange.getRight();
        }

        StringBuilder sb = new StringBuilder();
        String shortenedString = resultLine;
        // Padding makes the original the same length as the normalized copy, so from and to index
        // both of them.
        shortenedString = replaceWithPlaceMakers(shortenedString);

        if( from != 0 ) {
            // add '...' to express that the start of the literal contains hidden characters
            sb.append( ELLIPSIS_CHARACTER );
        }

        // The ellipses are added outside the cut range, so the returned range counts characters
        // without them.
        sb.append( shortenedString.substring( from, to ) );

        if( shortenedString.length() == to ) {
            // There is no continuation, the result line ends with the range
        } else {
            // add ellipsis at the end
            sb.append( ELLIPSIS_CHARACTER );
        }

        resultLine = sb.toString();

        // The umlaut is replaced by umlaut+<space>, therefore we have to encounter this by removing the placemarkers in the result-string
        resultLine = resultLine.replace(SPACE_MAKER, "");

        return new ShortenedLineHolder( resultLine, new PositiveIntRange( from, to ) );
    }

    /**
     * Gets the start index of first appearance of the given {@code searchString} within the given
     * {@code textBeforeShortening} that is at the start or lead by a delimiter and not a
     * partial match within a word.
     * <p/>
     * For this method all words should be lower case for better accuracy.
     * 
     * @param textBeforeShortening is the text (usually a result-line)
     * @param searchString is the search string
     * @return the start index of the appearance of the given {@code searchString} within the given
     *         {@code textBeforeShortening} or 0 if there is no match.
     */
    protected static int getStartIndex( String textBeforeShortening, String searchString ) {
        // If the first match is at index 0 it is accepted without a delimiter check.
        int matchIndex = textBeforeShortening.indexOf(searchString);
        if( matchIndex == -1 ) {
            return 0;
        }
        if( matchIndex != 0 ) {
            // If there is a match and it's not starting at position zero, we find the next match that is lead by a delimiter
            while( (matchIndex != -1) && !isDelimiter( textBeforeShortening.charAt(matchIndex -1) ) ) {
                int fromIndex = matchIndex + 1;
                // Stops once the search position passes the end of the text; no word-start match
                // gives 0.
                if( fromIndex >= textBeforeShortening.length() ) {
                    return 0;
                }
                matchIndex = textBeforeShortening.indexOf(searchString, fromIndex);
            }
        }

        if( matchIndex == -1 ) {
            return 0;
        }

        return matchIndex;
    }

    /**
     * This list also includes line breaks and tabs, unlike TextSearchTokenizer.isDelimiter.
     */
    private static boolean isDelimiter( char character ) {
        // ATTENTION: Keep this up to date for isDelimiter() in TextSearchTokenizer
        return "\n\r\t\u00A0 .!?_<>§$%&,:#'´`^|+*~\"/\\()[]={};@-".contains( String.valueOf(character) );
    }

    private static PositiveIntRange expandRange( final String textBeforeShortening,
                                                 final PositiveIntRange range,
                                                 final int maxNumberOfCharactersInResultLine ) {
        // Number of characters to add around the match to reach the limit, e.g. a limit of 40 and
        // a 10-character match add 30.
        int offsetToCompensateHiddenCharacters = maxNumberOfCharactersInResultLine - range.getLength();
        if( offsetToCompensateHiddenCharacters <= 0 ) {
            // Range is already long enough and does not have to be expanded
            return range;
        }

        int leftGap = range.getLeft();
        int rightGap = textBeforeShortening.length() - range.getRight();

        int from, to;
        // Integer division; an odd remainder goes to the right side, since it receives whatever
        // the left side did not use.
        int halfOfGap = offsetToCompensateHiddenCharacters/2 ; // Currently this is not exactly half, but it doesn't matter.

        if( leftGap <= halfOfGap ) {
            // left gap is too small
            from = 0;
            // The right side receives everything the short left gap could not take.
            int offsetForRight = offsetToCompensateHiddenCharacters - ( range.getLeft() - from );
            to = findRightBoundary( textBeforeShortening, range.getRight(), offsetForRight );
        } else if( rightGap <= halfOfGap ) {
            // right gap is too small
            to = textBeforeShortening.length();
            int offsetForLeft = offsetToCompensateHiddenCharacters - ( textBeforeShortening.length() - range.getRight() );
            from = findLeftBoundary( textBeforeShortening, range.getLeft(), offsetForLeft );
        } else {
            // Both gaps are big enough
            from = findLeftBoundary( textBeforeShortening, range.getLeft(), halfOfGap );
            int offsetForRight = offsetToCompensateHiddenCharacters - ( range.getLeft() - from );
            to = findRightBoundary( textBeforeShortening, range.getRight(), offsetForRight );
        }

        return new PositiveIntRange( from, to );
    }

    private static int findRightBoundary( final String textBeforeShortening, final int position, final int offsetInRightDirection ) {
        int to = position + offsetInRightDirection;
        if( to > textBeforeShortening.length() ) {
            to = textBeforeShortening.length()  ;
        }
        if( to == textBeforeShortening.length() ) {
            // Right boundary is at the end of the string
        } else if( isDelimiter( textBeforeShortening.charAt(to) ) ) {
            // Right boundary fits to a gap
        } else {
            String subRangeString = textBeforeShortening.substring(position, to);
            int lastIndexOfDelimiter = lastIndexOfDelimiter(subRangeString);
            boolean isGap1 = lastIndexOfDelimiter == -1;
            boolean isGap2 = lastIndexOfDelimiter == 0;
            // Moves back to a delimiter only if it lies in the back half of the extension;
            // otherwise the cut stays inside the word.
            boolean isGap3 = lastIndexOfDelimiter > (to - position)/2;
            if( !isGap1 && !isGap2 && isGap3) {
                // put boundary to last gap
                to = position + lastIndexOfDelimiter;
            } else {
                // range ends in the middle of a word
            }
        }
        return to;
    }

    private static int findLeftBoundary( final String textBeforeShortening, final int position, final int offsetInLeftDirection ) {
        int from = position - offsetInLeftDirection;
        if( from < 0 ) {
            from = 0;
        }
        if( from == 0 ) {
            // We are at the very beginning
        } else if( isDelimiter( textBeforeShortening.charAt(from -1) ) ) {
            // left boundary fits to a gap
        } else {
            // left boundary is in middle of a word => move to next gap
            String subRangeString = textBeforeShortening.substring(from, position);

            int indexOfFirstDelimiter = indexOfFirstDelimiter(subRangeString);
            boolean isGap1 = indexOfFirstDelimiter == -1;
            boolean isGap2 = indexOfFirstDelimiter == subRangeString.length() -1;
            // Moves forward to a delimiter only when it lies early in the extension, so the range
            // is not shortened by more than half.
            boolean isGap3 = indexOfFirstDelimiter < (position - from)/2;
            if( !isGap1 && !isGap2 && isGap3) {
                // put boundary to first gap: the word after it starts the range
                from = from + indexOfFirstDelimiter + 1;
            } else {
                // range starts in the middle of a word
            }
        }

        return from;
    }

    /**
     * @return the index of the first delimiter within in {@code subRangeString}. */
    private static int indexOfFirstDelimiter(String subRangeString) {
        // ATTENTION: Keep this up to date for isDelimiter(char) in TextSearchTokenizer and isDelimiter(char) in this class.
        String delimiters = "\n\r\t\u00A0 .!?_<>§$%&,:#'´`^|+*~\"/\\()[]={};@-";
        // Integer.MAX_VALUE marks no match and is changed to -1 below.
        int indexOfFirstDelimiter = Integer.MAX_VALUE;
        for(int i = 0; i < delimiters.length(); i++) {
            int index = subRangeString.indexOf(String.valueOf(delimiters.charAt(i)));
            if( index != -1 && index < indexOfFirstDelimiter) {
                indexOfFirstDelimiter = index;
            }
        }
        if( indexOfFirstDelimiter == Integer.MAX_VALUE ) {
            indexOfFirstDelimiter = -1;
        }
        return indexOfFirstDelimiter;
    }

    /**
     * @return the highest index of any delimiter of {@code subRangeString}
     */
    private static int lastIndexOfDelimiter(String subRangeString) {
        // ATTENTION: Keep this up to date for isDelimiter(char) in TextSearchTokenizer
        String delimiters = "\n\r\t\u00A0 .!?_<>§$%&,:#'´`^|+*~\"/\\()[]={};@-";
        int indexOfLastDelimiter = -1;
        for(int i = 0; i < delimiters.length(); i++) {
            int index = subRangeString.lastIndexOf(String.valueOf(delimiters.charAt(i)));
            if( index > indexOfLastDelimiter) {
                indexOfLastDelimiter = index;
            }
        }
        return indexOfLastDelimiter;
    }

    /**
     * Inserts a place marker after each umlaut and sharp s, so that the ranges calculated on the text with
     * replaced umlauts fit the original text.
     * 
     * @param shortendString string to be filled with placemarkers
     * @return string filled with place markers
     */
    public static String replaceWithPlaceMakers(final String shortendString) {
        String replacedString = shortendString;
        // Uses replaceAll, so the search text is a regex; these literal letters are safe, but
        // regex metacharacters added here would not be.
        replacedString = replacedString.replaceAll("ä", "ä"+SPACE_MAKER);
        replacedString = replacedString.replaceAll("ö", "ö"+SPACE_MAKER);
        replacedString = replacedString.replaceAll("ü", "ü"+SPACE_MAKER);
        replacedString = replacedString.replaceAll("ß", "ß"+SPACE_MAKER);
        replacedString = replacedString.replaceAll("Ä", "Ä"+SPACE_MAKER);
        replacedString = replacedString.replaceAll("Ü", "Ü"+SPACE_MAKER);
        replacedString = replacedString.replaceAll("Ö", "Ö"+SPACE_MAKER);
        return replacedString;
    }

}
