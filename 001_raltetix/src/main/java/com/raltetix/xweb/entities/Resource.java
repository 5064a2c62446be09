/*
 * Holds a named resource's MIME type and a fixed-size byte array allocated up front to the
 * declared size; write fills that array in slices and getBuffer hands it out.
 */
package com.raltetix.xweb.entities;

import java.io.IOException;

import org.apache.log4j.Logger;

public class Resource {

	private String		name_;
	private String		mimeType_;
	private int			size_;
	private byte[]		buffer_;

	private static final Logger	logger_ = Logger.getLogger(Resource.class.getName());

	public Resource(String name, String mimeType, int size) throws IOException
	{
		name_ = name;
		mimeType_ = mimeType;
		size_ = size;
		// The array length is fixed here, so later writes must stay within 0 to size-1.
		buffer_ = new byte[size_];
	}

	public String toString()
	{
		StringBuffer builder = new StringBuffer();
		builder.append("name=");
		builder.append(name_);
		builder.append(" - mimeType=");
		builder.append(mimeType_);
		builder.append(" - size(Byte)=");
		builder.append(size_);

		return builder.toString();
	}

	/**
	 * Copies len bytes from the start of the given array into buffer_ beginning at offset, and
	 * returns len; e.g. offset 10, len 4 fills buffer_[10..13] from buffer[0..3], and an
	 * offset+len past the size throws ArrayIndexOutOfBoundsException.
	 */
	public int write(byte[] buffer, int offset, int len)
	{
		int frombyte = 0;
		int tobyte = 0;
		for (tobyte = offset; tobyte < offset+len; tobyte++)
		{
			buffer_[tobyte] = buffer[frombyte++];
		}
		return tobyte - offset;
	}

	public String getResourceName()
	{
		return name_;
	}

	public String getMimeType()
	{
		return mimeType_;
	}

	/**
	 * Returns the internal array itself, so bytes written later show through it.
	 */
	public byte[] getBuffer()
	{
		return buffer_;
	}
}
