/*
 * Writes primitive values into a series of files, one per begin, through a ByteBuffer that
 * collects bytes until it fills or the write position jumps. The write position is bufferPos plus
 * the buffer's position. flush seeks to bufferPos, writes the collected bytes and advances
 * bufferPos, and setPos, room and close all go through it. open must come before begin, and each
 * begin closes the previous file first.
 */
package nik777.pipeline;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.text.MessageFormat;

/**
 * A SeekableOutput on numbered files: each begin opens the file that the path pattern names for
 * the current index. Writes are buffered and big-endian.
 */
public class SeekableFile implements SeekableOutput
{
	protected String path;
	protected int index=0;
	protected File file;
	protected RandomAccessFile raf;
	protected ByteBuffer buffer;
	protected long bufferPos=0;	// file position of the buffer's first byte

	public SeekableFile(int bufferSize)
	{
		// ByteBuffer.allocate gives a heap buffer in big-endian order; the size must be at least
		// 8, or a long or double cannot fit even after a flush.
		buffer=ByteBuffer.allocate(bufferSize);
	}

	public void open(String path)
	{
		this.path=path;
	}

	/**
	 * The number that goes into the path pattern at the next begin.
	 */
	public void setIndex(int index)
	{
		this.index=index;
	}

	public void begin(String mode)
	{
		try
		{
			close();
			// The pattern goes through MessageFormat only when it holds a brace, so a plain path
			// is used as it is.
			file=new File(path.indexOf('{')<0 ? path : MessageFormat.format(path, new Object[]{new Integer(index)}));
			raf=new RandomAccessFile(file, "rw");
			// Any other mode keeps the existing bytes, so writes overwrite in place and length
			// still reports the old size.
			if ("ScalableCache.NEW".equals(mode)) raf.setLength(0);
			bufferPos=0;
		}
		catch(IOException e)
		{
			// begin declares no checked exception, so the failure is rethrown unchecked.
			throw new UncheckedIOException(e);
		}
	}

	public URI getURI()
	{
		return (file==null) ? null : file.toURI();
	}

	public long length()
	{
		// Buffered bytes are not on disk yet; e.g. a 100-byte file after setPos(10) and four
		// buffered bytes gives max(100, 14) = 100.
		return Math.max((file==null) ? 0 : file.length(), bufferPos+buffer.position());
	}

	public void setPos(long pos) throws IOException
	{
		// Moving to the current position keeps filling the same buffer; any other position flushes
		// first, so buffered bytes land where they were meant to.
		if (pos!=bufferPos+buffer.position())
		{
			flush();
			bufferPos=pos;
		}
	}

	protected ByteBuffer room(int bytes) throws IOException
	{
		if (buffer.remaining()<bytes) flush();
		return buffer;
	}

	public void write(Object array, int start, int count) throws IOException
	{
		int type=Pipeline.getType(array);
		for (int i=start; i<start+count; i++)
		{
			switch(type)
			{
				case 1: writeByte(((byte[])array)[i]); break;
				case 2: writeShort(((short[])array)[i]); break;
				case 3: writeInt(((int[])array)[i]); break;
				case 4: writeFloat(((float[])array)[i]); break;
				case 5: writeLong(((long[])array)[i]); break;
				case 6: writeDouble(((double[])array)[i]); break;
			}
		}
	}

	public void writeByte(int value) throws IOException
	{
		room(1).put((byte)value);
	}

	public void writeShort(int value) throws IOException
	{
		room(2).putShort((short)value);
	}

	public void writeInt(int value) throws IOException
	{
		room(4).putInt(value);
	}

	public void writeLong(long value) throws IOException
	{
		room(8).putLong(value);
	}

	public void writeFloat(float value) throws IOException
	{
		room(4).putFloat(value);
	}

	public void writeDouble(double value) throws IOException
	{
		room(8).putDouble(value);
	}

	public void flush() throws IOException
	{
		if (raf!=null && buffer.position()>0)
		{
			// Seeking on every flush is what makes an earlier setPos take effect.
			raf.seek(bufferPos);
			raf.write(buffer.array(), 0, buffer.position());
			bufferPos+=buffer.position();
			buffer.clear();
		}
	}

	public void close() throws IOException
	{
		flush();
		if (raf!=null) raf.close();
		// With raf null, a later flush or close does nothing, while getURI still names the last
		// file.
		raf=null;
	}
}
