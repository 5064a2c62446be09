/*
 * Exposes an in-memory byte array as a javax.activation DataSource; each getInputStream call opens
 * a new stream over the same array, so the content can be read any number of times.
 */
package com.raltetix.utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;

/**
 * A read-only mail attachment held in memory.
 */
public class BufferedDataSource implements DataSource {
	private byte[] data_;
	private String name_;

	public BufferedDataSource(byte[] data, String name) {
		data_ = data;
		name_ = name;
	}

	public String getContentType() {
		// Always the generic binary type, whatever the name.
		return "application/octet-stream";
	}

	public InputStream getInputStream() throws IOException {
		return new ByteArrayInputStream(data_);
	}

	public String getName() {
		return name_;
	}

	public OutputStream getOutputStream() throws IOException {
		throw new IOException("read-only data source");
	}
}
