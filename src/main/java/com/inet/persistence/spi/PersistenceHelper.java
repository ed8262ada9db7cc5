package com.inet.persistence.spi;

import com.inet.annotations.InternalApi;
import com.inet.lib.util.StringFunctions;
import com.inet.logging.EventLog;

import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Provides helper functions for the persistence interface.
 */
@InternalApi
public abstract class PersistenceHelper {

    private PersistenceHelper() {
        // prevent instantiation
    }

    /**
     * Check if the name matches the persistence naming rules and return the normalized name.
     *
     * @param name the folder name, never null
     * @return the normalized name without '/' at the end and if needed a leading '/'
     * @throws IllegalArgumentException if any of the naming convention is not given
     */
    @Nonnull
    public static String checkName(String name) throws IllegalArgumentException {
        Objects.requireNonNull(name);

        // Convert Windows separators to slashes
        name = name.replace('\\', '/');

        final int max = name.length();
        char c;
        for (int i = 0; i < max; i++) {
            c = name.charAt(i);

            // check for approved characters
            switch (c) {
                case ' ':
                case '-':
                case '_':
                case '<':
                case '>':
                case '(':
                case ')':
                case ',':
                    continue;
                case '.':
                    // Only consecutive dots are rejected; single dots such as in "a.b" are
                    // allowed.
                    if (i > 0 && name.charAt(i - 1) == '.') {
                        // a double . is not supported
                        throw new IllegalArgumentException("Invalid persistence key: " + name);
                    }
                    continue;
                case '/':
                    if (i > 0 && name.charAt(i - 1) == '/') {
                        // a double / is not supported
                        throw new IllegalArgumentException("Invalid persistence key: " + name);
                    }
                    continue;
                case '*':
                case '?':
                case ':':
                    // do not allow wildcards and colons
                    throw new IllegalArgumentException("Invalid persistence key: " + name);

                default:
                    // Special characters are not allowed
                    if (!((c >= '0' && c <= '9') || (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z'))) {
                        throw new IllegalArgumentException("Invalid persistence key: " + name);
                    }
            }
        }

        // Make sure there are no trailing '/' (not at '/' as root key)
        if ((max > 1) && (name.charAt(max - 1) == '/')) {
            name = name.substring(0, max - 1);
        }

        // make sure there is a leading '/'
        if (name.isEmpty() || name.charAt(0) != '/') {
            name = '/' + name;
        }

        return name;
    }

    @Nonnull
    public static String resolve(@Nonnull String parent, @Nonnull String child) {
        // A child without a leading slash is relative and is appended to the parent with exactly
        // one separator, so "/a" + "b" and "/a/" + "b" both give "/a/b".
        if (!child.startsWith("/")) {
            // child is relative (only use slashes to also work on windows)
            child = parent.endsWith("/") ? (parent + child) : (parent + '/' + child);
        }

        // Each "/x/../" is collapsed to "/", for example "/a/b/../c" becomes "/a/c". The search
        // starts at index 1, so a leading "/../" is left untouched.
        int i = child.indexOf("/../");
        if (i > 0) {
            do {
                int j = child.lastIndexOf('/', i - 1);
                child = child.substring(0, j + 1) + child.substring(i + 4, child.length());
                i = child.indexOf("/../");
            } while (i > 0);
        }
        // A trailing "/.." drops the segment before it and keeps the slash, so "/a/b/.." becomes
        // "/a/". A path that is only "/.." is left as it is.
        if (child.endsWith("/..")) {
            int j = child.length() - 3;
            if (j > 0) {
                j = child.lastIndexOf('/', j - 1) + 1;
                child = child.substring(0, j);
            }
        }
        return child;
    }

    /**
     * Returns null when the path has no '/', and "/" for a top-level entry such as "/a". One
     * trailing slash is ignored first, so "/a/b/" gives "/a".
     */
    public static String getParentPath(@Nonnull String path) {
        if (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        int pos = path.lastIndexOf('/');
        if (pos < 0) {
            return null;
        }
        if (pos == 0) {
            return "/";
        }
        return path.substring(0, pos);
    }

    /**
     * Returns everything after the last '/', which is "" for a path ending in '/', and the whole
     * string when there is no '/'.
     */
    public static String getName(@Nonnull String path) {
        int pos = path.lastIndexOf('/');
        return path.substring(pos + 1);
    }

    /**
     * Converts a search pattern with '*', '?' and '[...]' into an anchored regex. Only the start
     * is anchored with '^'; no '$' is added.
     */
    public static String searchPatternToRegex(String pattern) {
        final StringBuilder builder = new StringBuilder();
        builder.append('^');
        boolean quote = false;
        final int max = pattern.length();
        for (int i = 0; i < max; i++) {
            char c = pattern.charAt(i);
            switch (c) {
                case '[': // ranges will not be quoted
                    if (quote) {
                        builder.append("\\E");
                        quote = false;
                    }
                    builder.append(c);
                    do {
                        // A '[' must have a matching ']' later in the pattern; otherwise charAt
                        // throws StringIndexOutOfBoundsException. Characters inside the brackets
                        // are copied into the regex unquoted.
                        c = pattern.charAt(++i);
                        builder.append(c);
                    } while (c != ']');
                    break;
                case '?': // one character per '?'
                    if (quote) {
                        builder.append("\\E");
                        quote = false;
                    }
                    int count = 1;
                    // Runs of '?' collapse into one quantifier, so "a???" becomes "^\Qa\E.{3}".
                    while (i + 1 < max && pattern.charAt(i + 1) == '?') {
                        count++;
                        i++;
                    }
                    builder.append(".{").append(count).append('}');
                    break;
                case '*': // any number of characters
                    if (quote) {
                        builder.append("\\E");
                        quote = false;
                    }
                    builder.append(".*");
                    break;
                default: // other characters must be quoted
                    // Literal runs are wrapped in \Q...\E so regex metacharacters match literally.
                    // Each wildcard or range closes the open quote first.
                    if (!quote) {
                        builder.append("\\Q");
                        quote = true;
                    }
                    builder.append(c);
                    break;
            }
        }
        if (quote) {
            builder.append("\\E");
        }
        return builder.toString();
    }

    /**
     * Appends an event entry to a string builder in common CSV format.
     *
     * @param builder string builder
     * @param eventData the event to append
     */
    public static void appendTo(StringBuilder builder, EventLog.EventData eventData) {
        //time
        DateTimeFormatter.ISO_INSTANT.formatTo(Instant.ofEpochMilli(eventData.getTimeMillis()), builder);

        //account
        builder.append(',');
        // Without an account, both the ID column and the display name column are left empty, so
        // the column count stays the same.
        if (eventData.getAccount() == null) {
            builder.append(',');
        } else {
            appendQuotedString(builder, eventData.getAccount().getID().toString());
            builder.append(',');
            appendQuotedString(builder, eventData.getAccount().getDisplayName());
        }

        //event
        builder.append(',');
        appendQuotedString(builder, eventData.getEvent());

        //message
        builder.append(',');
        appendQuotedString(builder, eventData.getMessage());

        //data
        builder.append(',');
        appendQuotedString(builder, eventData.getData());

        //extra columns
        if (eventData.getExtraColumns() != null) {
            for (Object extraColumn : eventData.getExtraColumns()) {
                builder.append(',');
                // A null extra column still writes its separator but has an empty value. Numbers
                // are written unquoted.
                if (extraColumn != null) {
                    if (extraColumn instanceof Number) {
                        builder.append(extraColumn);
                    } else {
                        appendQuotedString(builder, extraColumn.toString());
                    }
                }
            }
        }
    }

    /**
     * Conservative implementation of a quoted String.
     *
     * @param builder the builder
     * @param s the String
     */
    public static void appendQuotedString(@Nonnull StringBuilder builder, @Nullable String s) {
        // A null value writes nothing at all, not even quotes, which is read back as "".
        if (s == null) {
            return;
        }
        builder.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // A quote inside the value is doubled, so a"b is written as "a""b".
            if (c == '"') {
                builder.append(c);
            }
            builder.append(c);
        }
        builder.append('"');
    }

    /**
     * Parse a line from a CSV file.
     *
     * @param line the line to parse
     * @param target the target to write into, its length defines the number of values that must be parsed
     * @return true if the target is filled and false if the line is empty
     */
    public static boolean parseEventLine(@Nullable String line, @Nonnull String[] target) {
        if (StringFunctions.isEmpty(line)) {
            return false;
        }
        boolean open = false;
        int index = 0;
        int length = line.length();
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < length; i++) {
            char c = line.charAt(i);
            switch (c) {
                case '"':
                    if (open) {
                        if ((i + 1 < length) && (line.charAt(i + 1) == '"')) {
                            // this is an escaped "
                            b.append(c);
                            i++;
                        } else {
                            // this is a closing "
                            open = false;
                        }
                    } else {
                        // this is an opening "
                        open = true;
                        // An opening quote discards anything buffered before it in the same field.
                        b.setLength(0);
                    }
                    break;
                case ',':
                    if (open) { // still in "", so a comma is not a separator
                        b.append(c);
                    } else {
                        // the separator means the end of a value
                        target[index++] = b.toString();
                        // Stops as soon as the target is full; any further columns on the line are
                        // ignored.
                        if (index == target.length) {
                            return true;
                        }
                        b.setLength(0);
                    }
                    break;
                default:
                    b.append(c);
                    break;
            }

        }
        // The last field has no trailing comma, so it is stored here. A line with more separators
        // than the target can hold never reaches this point, because of the early return above.
        target[index++] = b.toString();
        // fill the rest with empty String
        while (index < target.length) {
            target[index++] = "";
        }
        return true;
    }
}
