package nik777.pipeline;

import java.io.IOException;
import java.net.URI;

/**
 * A seekable, buffered, big-endian output, opened on a path pattern and begun once per file.
 */
public interface SeekableOutput
{
	/**
	 * Stores the path, a MessageFormat pattern whose argument {0} is the file index.
	 */
	public void open(String path);

	/**
	 * Starts a file; mode "ScalableCache.NEW" creates it empty.
	 */
	public void begin(String mode);

	/**
	 * The current file, or null.
	 */
	public URI getURI();

	/**
	 * The length includes bytes that are still buffered.
	 */
	public long length();

	/**
	 * Later writes start at pos.
	 */
	public void setPos(long pos) throws IOException;

	/**
	 * Writes count elements of a primitive array from start.
	 */
	public void write(Object array, int start, int count) throws IOException;

	public void writeByte(int value) throws IOException;
	public void writeShort(int value) throws IOException;
	public void writeInt(int value) throws IOException;
	public void writeLong(long value) throws IOException;
	public void writeFloat(float value) throws IOException;
	public void writeDouble(double value) throws IOException;

	public void flush() throws IOException;
	public void close() throws IOException;
}
