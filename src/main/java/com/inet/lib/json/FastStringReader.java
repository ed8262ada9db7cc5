package com.inet.lib.json;

import com.inet.annotations.InternalApi;

import java.io.IOException;
import java.io.Reader;

/**
 * An unsynchronized {@link Reader} of a string.
 */
@InternalApi
public class FastStringReader extends Reader {

    private final String str;

    private int          pos;

    /**
     * Creates a reader of a string.
     *
     * @param str the string to read
     */
    public FastStringReader( String str ) {
        this.str = str;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int read() {
        // Returns -1 at the end of the string.
        return pos < str.length() ? str.charAt( pos++ ) : -1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int read( char[] cbuf, int off, int len ) throws IOException {
        if( len == 0 ) {
            return 0;
        }
        // n is the smaller of len and the chars still unread.
        int n = Math.min( len, str.length() - pos );
        // Past the end -1 is returned; a len of 0 returned 0 above even there.
        if( n <= 0 ) {
            return -1;
        }
        str.getChars( pos, pos + n, cbuf, off );
        pos += n;
        return n;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void close() {
        // nothing to release
    }
}
