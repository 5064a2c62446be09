package com.raltetix.xweb.cachemgr;

import java.io.ObjectOutputStream;
import java.io.OutputStream;

/**
 * Approximate sizes of cached objects: the length of their serialized form.
 */
public class CacheSizes {

	/**
	 * Size given to an object that can't be serialized: an object header and a reference
	 */
	private static final int OBJECT_SIZE = 16;

	private static class CountingOutputStream extends OutputStream {
		int count_;

		public void write(int b) {
			count_++;
		}

		public void write(byte[] b, int off, int len) {
			count_ += len;
		}
	}

	/**
	 * Returns the approximate size in bytes of the object (0 for null)
	 */
	public static int calculateSize(Object object) {
		if (object == null)
			return 0;
		CountingOutputStream count = new CountingOutputStream();
		try {
			ObjectOutputStream out = new ObjectOutputStream(count);
			out.writeObject(object);
			out.close();
			return count.count_;
		} catch (Exception e) {
			return OBJECT_SIZE;
		}
	}
}
