/*
 * Adapts an already-open InputStream to the media3 DataSource interface. open only records the
 * requested URI and reports an unknown length, read forwards to the stream, and close clears the
 * URI but leaves the stream open, so whoever supplied the stream must close it.
 */
package com.calravel.player.live;

import android.net.Uri;

import androidx.media3.common.C;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.TransferListener;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class InputStreamDataSource implements DataSource {

  private static final String TAG = "InputStreamDataSource";

  private final InputStream inputStream;

  private Uri uri;

  public InputStreamDataSource(InputStream inputStream) {
    this.inputStream = inputStream;
  }

  @Override
  public void addTransferListener(TransferListener transferListener) {

  }

  @Override
  public long open(DataSpec dataSpec) throws IOException {
    this.uri = dataSpec.uri;
    /* the length of this source is unknown */
    return C.LENGTH_UNSET;
  }

  @Override
  public int read(byte[] buffer, int offset, int readLength) throws IOException {
    // The DataSpec position is ignored: reads continue from wherever the wrapped stream currently
    // is.
    return inputStream.read(buffer, offset, readLength);
  }

  @Override
  public Uri getUri() {
    return uri;
  }

  @Override
  public Map<String, List<String>> getResponseHeaders() {
    return Collections.emptyMap();
  }

  @Override
  public void close() throws IOException {
    uri = null;
  }
}
