package nik777.pipeline;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.util.BitSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A growable array of one primitive type, addressed by a long index and held in pages of
 * pageSize elements. At most cacheSize bytes of pages stay in memory; the least recently used
 * ones move to a file in dir. Elements never written read as 0.
 */
public class PagedArray
{
	/**
	 * One page: its first element's index, the number of elements in use, and the array.
	 */
	public static class Page
	{
		protected long key;
		public int count;
		public Object array;

		public long key()
		{
			return key;
		}
	}

	protected int type, pageSize, pageBytes, maxPages;
	protected File dir, file;
	protected RandomAccessFile store;
	protected BitSet stored=new BitSet();		// pages held in the file
	/**
	 * The third argument, true, orders by access, so every get moves a page to the end and the
	 * first entry is the one to evict.
	 */
	protected LinkedHashMap pages=new LinkedHashMap(16, 0.75f, true);	// page number to array, least recent first
	protected long size=0;			// one past the highest element written

	public PagedArray(int type, int cacheSize, int pageSize, File dir)
	{
		this.type=type;
		this.pageSize=pageSize;
		this.dir=dir;
		// The type must be a code of 1 to 6: code 0 has size 0, and the division below would then
		// fail. For example, 1024 floats give 4096 bytes.
		pageBytes=pageSize*Pipeline.sizes[type];
		// For example, cacheSize 10000 with 4096-byte pages keeps 2 pages; a cache smaller than
		// one page still keeps 1.
		maxPages=Math.max(1, cacheSize/pageBytes);
	}

	public long pageSize()
	{
		return pageSize;
	}

	/**
	 * Page number pageNo, in page order, or null past the last page. The reuse page is filled
	 * in if given; flags are not used.
	 */
	public Page getPage(int pageNo, Page reuse, int flags) throws IOException
	{
		// The multiplication is done in long so that large page numbers don't overflow.
		long key=(long)pageNo*pageSize;
		if (key>=size) return null;
		Page page=(reuse!=null) ? reuse : new Page();
		page.key=key;
		// The last page can be partial: with size 2500 and pageSize 1024, page 2 holds 452
		// elements.
		page.count=(int)Math.min(pageSize, size-key);
		// The array stays the live copy only while its page is cached; once the page is evicted,
		// changes to it are no longer saved.
		page.array=page(pageNo);
		return page;
	}

	/**
	 * The array of a page, loaded from the file or made empty.
	 */
	protected Object page(int pageNo) throws IOException
	{
		Integer key=new Integer(pageNo);
		Object array=pages.get(key);
		if (array!=null) return array;

		// A new Java array is zero-filled, so unwritten elements read as 0.
		array=Array.newInstance(Pipeline.types[type], pageSize);
		if (stored.get(pageNo))
		{
			byte bytes[]=new byte[pageBytes];
			// Every page has a fixed slot at pageNo*pageBytes, so writing it again overwrites it
			// in place.
			store.seek((long)pageNo*pageBytes);
			store.readFully(bytes);
			convert(ByteBuffer.wrap(bytes), array, false);
		}
		// The new page goes in as the most recent, and maxPages is at least 1, so the loop below
		// never evicts it.
		pages.put(key, array);

		// The least recently used pages beyond the cache go to the file.
		while (pages.size()>maxPages)
		{
			Iterator oldest=pages.entrySet().iterator();
			Map.Entry entry=(Map.Entry)oldest.next();
			int old=((Integer)entry.getKey()).intValue();
			// Both directions use ByteBuffer's default big-endian order, so bytes read back match
			// the bytes written.
			ByteBuffer bytes=ByteBuffer.allocate(pageBytes);
			convert(bytes, entry.getValue(), true);
			if (store==null)
			{
				// The file is made only at the first eviction.
				file=File.createTempFile("PagedArray", ".cache", dir);
				file.deleteOnExit();
				store=new RandomAccessFile(file, "rw");
			}
			store.seek((long)old*pageBytes);
			store.write(bytes.array());
			stored.set(old);
			oldest.remove();
		}
		return array;
	}

	/**
	 * Copies a page array into the bytes (out) or the bytes into the array.
	 */
	protected void convert(ByteBuffer bytes, Object array, boolean out)
	{
		switch(type)
		{
			case 1: if (out) bytes.put((byte[])array); else bytes.get((byte[])array); break;
			case 2: if (out) bytes.asShortBuffer().put((short[])array); else bytes.asShortBuffer().get((short[])array); break;
			case 3: if (out) bytes.asIntBuffer().put((int[])array); else bytes.asIntBuffer().get((int[])array); break;
			case 4: if (out) bytes.asFloatBuffer().put((float[])array); else bytes.asFloatBuffer().get((float[])array); break;
			case 5: if (out) bytes.asLongBuffer().put((long[])array); else bytes.asLongBuffer().get((long[])array); break;
			case 6: if (out) bytes.asDoubleBuffer().put((double[])array); else bytes.asDoubleBuffer().get((double[])array); break;
		}
	}

	/**
	 * The page array that holds element pos, which then counts as written.
	 */
	protected Object at(long pos) throws IOException
	{
		// Reads pass through here too, so a get past the end also raises size.
		if (pos>=size) size=pos+1;
		// pos/pageSize must fit in an int.
		return page((int)(pos/pageSize));
	}

	protected int offset(long pos)
	{
		return (int)(pos%pageSize);
	}

	/**
	 * Puts count elements of a primitive array from start, at pos.
	 */
	public void put(long pos, Object array, int start, int count) throws IOException
	{
		while (count>0)
		{
			int chunk=Math.min(count, pageSize-offset(pos));
			// No chunk crosses a page boundary, so the page of the chunk's last element is also
			// the page of pos. For example, pageSize 1024, pos 1000 and count 100 give chunks of
			// 24 and 76.
			System.arraycopy(array, start, at(pos+chunk-1), offset(pos), chunk);
			pos+=chunk;
			start+=chunk;
			count-=chunk;
		}
	}

	/**
	 * Puts one boxed value at pos.
	 */
	public void put(long pos, Object value) throws IOException
	{
		Number number=(Number)value;
		switch(type)
		{
			case 1: putByte(pos, number.byteValue()); break;
			case 2: putShort(pos, number.shortValue()); break;
			case 3: putInt(pos, number.intValue()); break;
			case 4: putFloat(pos, number.floatValue()); break;
			case 5: putLong(pos, number.longValue()); break;
			case 6: putDouble(pos, number.doubleValue()); break;
		}
	}

	public byte getByte(long pos) throws IOException { return ((byte[])at(pos))[offset(pos)]; }
	public short getShort(long pos) throws IOException { return ((short[])at(pos))[offset(pos)]; }
	public int getInt(long pos) throws IOException { return ((int[])at(pos))[offset(pos)]; }
	public long getLong(long pos) throws IOException { return ((long[])at(pos))[offset(pos)]; }
	public float getFloat(long pos) throws IOException { return ((float[])at(pos))[offset(pos)]; }
	public double getDouble(long pos) throws IOException { return ((double[])at(pos))[offset(pos)]; }

	public void putByte(long pos, int value) throws IOException { ((byte[])at(pos))[offset(pos)]=(byte)value; }
	public void putShort(long pos, int value) throws IOException { ((short[])at(pos))[offset(pos)]=(short)value; }
	public void putInt(long pos, int value) throws IOException { ((int[])at(pos))[offset(pos)]=value; }
	public void putLong(long pos, long value) throws IOException { ((long[])at(pos))[offset(pos)]=value; }
	public void putFloat(long pos, float value) throws IOException { ((float[])at(pos))[offset(pos)]=value; }
	public void putDouble(long pos, double value) throws IOException { ((double[])at(pos))[offset(pos)]=value; }

	/**
	 * Drops every page, in memory and in the file.
	 */
	public void clear()
	{
		pages.clear();
		// Clearing the bits stops pages from being read back from the file deleted below; the next
		// eviction makes a new file.
		stored.clear();
		size=0;
		try
		{
			if (store!=null) store.close();
		}
		catch(IOException e)
		{
			System.out.println("PagedArray.clear: "+e);
		}
		if (file!=null) file.delete();
		store=null;
		file=null;
	}
}
