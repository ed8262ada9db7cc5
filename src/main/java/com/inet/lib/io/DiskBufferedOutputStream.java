package com.inet.lib.io;

import com.inet.annotations.InternalApi;
import com.inet.cache.CacheStrategy;
import com.inet.cache.HardDiskStoreMap;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Extends the FastBufferedOutputStream by the ability to write its full buffers as chunks into a cache that is
 * backed by the hard disk.
 */
@InternalApi
public class DiskBufferedOutputStream extends FastBufferedOutputStream
{

  /**
   * Write an unlimited amount of data. Compared to {@link FastBufferedOutputStream} this implementation
   * stores the flushed output in a {@link HardDiskStoreMap}.
   */
  public DiskBufferedOutputStream()
  {
    super( new ChunkedOutputStore(), 32 * 1024 );
  }

  /**
   * Writes all data into the specified output stream.
   *
   * @param out the output stream to write into, not null
   * @throws IOException if an I/O error has occurred
   */
  public void writeTo( OutputStream out ) throws IOException
  {
    ((ChunkedOutputStore)this.out).writeChunksTo( out );
    // Chunks hold everything flushed earlier and the buffer holds the rest, so this order
    // reproduces the bytes in the order they were written.
    out.write( buf, 0, count );
  }

  @Override
  public void close() throws IOException
  {
    // make sure that everything is cleaned from HD too
    ((ChunkedOutputStore)this.out).close();
    super.close();
  }

  private static class ChunkedOutputStore extends OutputStream
  {
    // the written chunks, indexed by their order
    private HardDiskStoreMap<Integer, byte[]> chunks = new HardDiskStoreMap<>( CacheStrategy.FrequentlyChanged );

    private int chunkCount = 0;

    /**
     * Writes all stored data to the specified stream
     *
     * @param out the stream to write the data to
     * @throws IOException
     */
    private void writeChunksTo( OutputStream out ) throws IOException
    {
      for( int i = 0; i < chunkCount; i++ )
      {
        byte[] chunk = chunks.get( i );
        out.write( chunk );
      }
    }

    /**
     * Close the stream and dispose all backup on hard disk
     *
     * @throws IOException
     */
    @Override
    public void close() throws IOException
    {
      chunks.close();
    }

    @Override
    public void write( byte[] b, int off, int len ) throws IOException
    {
      // Copied because the caller may reuse its array after this call returns.
      byte[] n = Arrays.copyOfRange( b, off, off + len );
      // Keys run from 0 to chunkCount-1 in write order, which writeChunksTo relies on.
      chunks.put( chunkCount++, n );
    }

    @Override
    public void write( int b ) throws IOException
    {
      // Single-byte writes are not supported; data is expected only as array writes.
      throw new IOException();
    }
  }
}
