/*
 * Static helpers read and write large text and binary columns of the current row of an updatable
 * ResultSet. The getters return the driver's Clob or Blob stream when the column is typed CLOB or
 * BLOB and the driver returns such an object. Otherwise they wrap the getString or getBytes value
 * in a stream. The String and byte[] setters wrap their content in a stream and delegate to the
 * stream overloads. Those overloads write an Oracle LOB in place through reflection, or else
 * buffer all the content in memory and store it as one value. Each setter ends with updateRow, so
 * the ResultSet must be positioned on a row that can be updated.
 */
package com.raltetix.utils.jdbc;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

public class LOBManager {
	public static Reader getClob(ResultSet resultset, int pos) throws SQLException {
		// Only CLOB columns whose value is a Clob return its stream. Any other type, or a CLOB
		// that comes back as another object, falls out of the switch to the getString path below.
		switch (resultset.getMetaData().getColumnType(pos)) {
		case Types.CLOB:
			Object clob = resultset.getObject(pos);

			if (clob instanceof Clob) {
				return ((Clob) clob).getCharacterStream();
			}
		}
		String value = resultset.getString(pos);

		// A SQL NULL yields null rather than an empty reader, so callers must check for it.
		return value == null ? null : new StringReader(value);
	}

	public static void setClob(ResultSet resultset, int pos, String content) throws IOException, SQLException {
		// Both setter overloads share one write path through this reader. It is closed here
		// because this method created it.
		Reader reader = new StringReader(content);

		LOBManager.setClob(resultset, pos, reader);
		reader.close();
	}

	public static void setClob(ResultSet resultset, int pos, Reader reader) throws IOException, SQLException {
		switch (resultset.getMetaData().getColumnType(pos)) {
		case Types.CLOB:
			Object clob = resultset.getObject(pos);

			// The class is matched by name, so no compile-time dependency on the Oracle driver is
			// needed. A Clob of any other class takes the buffered path.
			if (clob != null && clob.getClass().getName().equals("oracle.sql.CLOB")) {
				try {
					Class.forName("oracle.sql.CLOB");
					{
						Method method = clob.getClass().getMethod("empty_lob", null);
						int c1;
						// The row is first reset to an empty LOB and saved. The Clob read back
						// next is then filled through its character output stream.
						resultset.updateObject(pos, (Clob) method.invoke(clob, null));
						resultset.updateRow();
						clob = resultset.getClob(pos);
						method = clob.getClass().getMethod("getCharacterOutputStream", null);
						Writer out = (Writer) method.invoke(clob, null);

						try {
							c1 = reader.read();
							while (c1 > -1) {
								out.write(c1);
								c1 = reader.read();
							}
							out.flush();
						} finally {
							out.close();
						}
						return;
					}
				} catch (ClassNotFoundException | NoSuchMethodException | InvocationTargetException | IllegalAccessException exce) {
				}
			}
			// Reflection failures are caught and ignored, so control reaches the buffered write
			// below instead.
			break;
		}
		// The whole reader is copied into memory one character at a time. For example, a reader
		// over "abc" ends as updateObject(pos, "abc") followed by updateRow.
		CharArrayWriter writer = new CharArrayWriter();
		int c;

		c = reader.read();
		while (c > -1) {
			writer.write(c);
			c = reader.read();
		}
		resultset.updateObject(pos, writer.toString());
		resultset.updateRow();
	}

	public static InputStream getBlob(ResultSet resultset, int pos) throws IOException, SQLException {
		switch (resultset.getMetaData().getColumnType(pos)) {
		case Types.BLOB:
			Object blob = resultset.getObject(pos);

			if (blob instanceof Blob) {
				return ((Blob) blob).getBinaryStream();
			}
		}
		byte[] bytes = resultset.getBytes(pos);

		// A SQL NULL yields null rather than an empty stream.
		return bytes == null ? null : new ByteArrayInputStream(bytes);
	}

	public static void setBlob(ResultSet resultset, int pos, byte[] content) throws IOException, SQLException {
		ByteArrayInputStream input = new ByteArrayInputStream(content);

		LOBManager.setBlob(resultset, pos, input);
		input.close();
	}

	public static void setBlob(ResultSet resultset, int pos, InputStream input) throws IOException, SQLException {
		switch (resultset.getMetaData().getColumnType(pos)) {
		case Types.BLOB:
			Object blob = resultset.getObject(pos);

			// This takes the same name-matched Oracle path as the CLOB setter, using the binary
			// output stream.
			if (blob != null && blob.getClass().getName().equals("oracle.sql.BLOB")) {
				try {
					Class.forName("oracle.sql.BLOB");
					{
						Method method = blob.getClass().getMethod("empty_lob", null);
						int b;
						resultset.updateObject(pos, (Blob) method.invoke(blob, null));
						resultset.updateRow();
						blob = resultset.getBlob(pos);
						method = blob.getClass().getMethod("getBinaryOutputStream", null);
						OutputStream output = (OutputStream) method.invoke(blob, null);

						try {
							b = input.read();
							while (b > -1) {
								output.write(b);
								b = input.read();
							}
							output.flush();
						} finally {
							output.close();
						}
						return;
					}
				} catch (ClassNotFoundException | NoSuchMethodException | InvocationTargetException | IllegalAccessException exce) {
				}
			}
			break;
		}
		// The whole input is buffered in memory and stored with updateBytes. The input stream is
		// left open for its caller to close.
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		int b;

		b = input.read();
		while (b > -1) {
			output.write(b);
			b = input.read();
		}
		resultset.updateBytes(pos, output.toByteArray());
		resultset.updateRow();
		output.close();
	}
}
