// Stand-in for the maker's mail tools: an attachment held in memory.
package com.zenvalia.tools.mail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;

public class BufferDataSource implements DataSource {
  private String name;
  private byte[] data;
  private String contentType;

  public BufferDataSource(String name, byte[] data, String contentType) {
    this.name = name;
    this.data = data;
    this.contentType = contentType;
  }

  public InputStream getInputStream() {
    return new ByteArrayInputStream(data);
  }

  public OutputStream getOutputStream() throws IOException {
    throw new IOException("read-only data source");
  }

  public String getContentType() {
    return contentType;
  }

  public String getName() {
    return name;
  }
}
