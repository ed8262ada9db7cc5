package com.inet.lib.io;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Random;

import org.junit.jupiter.api.Test;

/**
 * Buffering output in memory and, beyond the buffer, on the hard disk.
 */
public class DiskBufferedOutputStreamTest {

    @Test
    public void smallAndLargeOutputIsReadBackWhole() throws IOException {
        // 100 KB of seeded random data. The first 10 bytes stay in memory, and the rest goes past
        // the buffer through both the block write and the single-byte writes.
        byte[] data = new byte[100 * 1024];
        new Random( 7 ).nextBytes( data );
        try( DiskBufferedOutputStream out = new DiskBufferedOutputStream() ) {
            out.write( data, 0, 10 );
            ByteArrayOutputStream copy = new ByteArrayOutputStream();
            // writeTo can be called more than once. Each call gives everything written so far.
            out.writeTo( copy );
            assertArrayEquals( Arrays.copyOf( data, 10 ), copy.toByteArray() );

            // beyond the 32 KB buffer the data goes to the disk store: as one block and as full buffers
            out.write( data, 10, 40000 );
            // Starts at 40010, right after the 10 plus 40000 bytes already written.
            for( int i = 40010; i < data.length; i++ ) {
                out.write( data[i] );
            }
            copy.reset();
            out.writeTo( copy );
            assertArrayEquals( data, copy.toByteArray() );
        }
    }
}
