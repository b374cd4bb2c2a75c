package com.appnext.appnextsdk;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

class StreamUtils
{
  /**
   * skip reaches n bytes unless the stream ends first, and then it returns fewer.
   */
  static class FlushedInputStream extends FilterInputStream
  {
    FlushedInputStream(InputStream inputStream)
    {
      super(inputStream);
    }

    @Override
    public long skip(long n) throws IOException
    {
      // A slow stream may skip nothing before its end; one byte is read then, so the decoder
      // is not cut short.
      long totalBytesSkipped = 0L;
      while (totalBytesSkipped < n)
      {
        long bytesSkipped = this.in.skip(n - totalBytesSkipped);
        if (bytesSkipped == 0L)
        {
          if (read() < 0)
            break;
          // The byte read counts as one byte skipped.
          bytesSkipped = 1L;
        }
        totalBytesSkipped += bytesSkipped;
      }
      return totalBytesSkipped;
    }
  }
}
