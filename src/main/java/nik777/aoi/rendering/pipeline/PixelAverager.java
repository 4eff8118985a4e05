/*
 * Averages several sub-image passes of pixel data into one image held in a paged cache. Each
 * incoming value is divided by the pass count (Pixel.Subimages) and added to the cached value at
 * its position, converting from the incoming element type to the cache type named by Pixel.Type.
 * begin() and end() bracket each pass. Only the first pass sends Pipeline.Begin, and only the last
 * end() replays the cache downstream row by row, sends Pipeline.End and clears the cache. When a
 * branch is attached, every updated cache value is also sent to it.
 */
package nik777.aoi.rendering.pipeline;

import java.io.IOException;

import nik777.pipeline.PagedArray;
import nik777.pipeline.Pipeline;

public class PixelAverager extends PixelProcessor
{protected PagedArray cache;

	/**
	 * sample counts the passes that have ended; maxSample is the number of passes to average and
	 * is read in begin.
	 */
	protected int sample, maxSample;

 	public PixelAverager()
 	{super(); pass((byte) (DATA | BEGIN_END));
 	}

	public boolean canReplay() {return true;}
	public void enableReplay(boolean replay) 
		{}

 	/**
 	 * Sends the cache to the next stage page by page. Each page key is a value position, so
 	 * dividing it by comps gives the pixel index. Reading stops at a null page, a negative index
 	 * or a page without an array, and the method returns true in each of these cases.
 	 */
 	public boolean replay() throws IOException 
 	{if (cache == null) {System.out.println("PixelAverager.replay: cache is null!"); return false;}

 		PagedArray.Page page= null;
 		long index= 0, count= 0, pos= 0;
 		int chunk= 0, start= 0, processed= 0, pageno= 0;

System.out.println("PixelAverager.replay");

		long col= parent.getLongParam("Pixel.Channel.Master", "Pixel.Column");
		long row= parent.getLongParam("Pixel.Channel.Master", "Pixel.Row");
		int width= parent.getIntParam("Pixel.Channel.Master", "Pixel.Width");
		int height= parent.getIntParam("Pixel.Channel.Master", "Pixel.Height");

		int comps= getIntParam("Pixel.Components");
		int master= parent.getChannel("Pixel.Channel.Master");

		sendParam(master, "Pixel.Width", new Integer(width));
		sendParam(master, "Pixel.Height", new Integer(height));
		sendParam(channel, "Pixel.Components", new Integer(comps));

		long pageSize= cache.pageSize();
		// line is the number of values in one image row, and total is the number in the whole
		// image.
		long line= width*comps;
		long area= width*height;
		long total= area*comps;

		while (index >= 0)
		{if (count <= 0)
			{page= cache. getPage(pageno++, page, 0);

				if (page == null) return true;

				if ((index= page.key()/comps) < 0) return true;

				count= page.count;
				start= 0;

				if ((index >= 0) && (page.array == null)) 
				{return true;
				}
			}

			// announce the start position of each new line
			if (processed == 0)
			{col= index%width; row= index/width;

				sendParam(master, "Pixel.Column", new Long(col));
				sendParam(master, "Pixel.Row", new Long(row));
			}

			if (page.array == null) 
			{System.out.println("PixelAve: page.array is null: index=" + index + "; count=" + count); continue;
			}
			else
			{chunk= (int) Math.min(total, count); chunk -= chunk%comps;
				send(channel, index, page.array, start, chunk);
			}

			count -= chunk; index += chunk/comps;

			start += chunk; processed += chunk;

			// A leftover part of a pixel cannot be sent, so replay stops there.
			if (count > 0 && count < comps)
			{System.out.println("PixelAve.replay: count < comps: count=" + count + "; comps=" + comps + "; index=" + index + "; processed=" + processed);
				break;
			}

			// Pixel.Complete goes out once at least a row of values has been sent since the last
			// row start, and the next chunk announces a new row position.
			if (processed >= line) 
			{sendEvent(channel, "Pixel.Complete", null);
				processed= 0;
			}
		}

 		return true;
 	}

	/**
	 * Restarts the pass count without touching the cache.
	 */
	public void reset()
	{sample= 0;
	}

	public void begin()
	{System.out.println("PixelAve: debug=" + branch);
		maxSample= getIntParam("Pixel.Subimages");
		System.out.println("PixelAve: maxSample=" + maxSample);

		if (branch != null) branch.begin();

		// Only the first pass of an averaged image opens it downstream.
		if (sample == 0) sendEvent(channel, "Pipeline.Begin", null);
	}

	public void end()
	{if (++sample < maxSample) return;
		
		// These early returns leave sample at its raised count, so the next call passes the count
		// check again.
		if (cache == null) {System.out.println("PixelAverager.end: cache is null"); return;}
		if (next == null) {System.out.println("PixelAverager.end: next is null"); return;}

		sample= 0;

		try {replay();}
		catch (IOException ex) {System.out.println("PixelAverager.end: " + ex);} 

		sendEvent(channel, "Pipeline.End", null);
		cache.clear();

System.out.println("PixelAve.end: done");
	}

 	/**
 	 * Only DATA-channel calls with a non-negative count are handled. pos arrives as a pixel index,
 	 * or as a negative value meaning Pixel.Total is used, and is scaled to a value position: pixel
 	 * 10 with comps 3 becomes 30.
 	 */
 	public void process(int chan, long pos, Object param, int start, int count) 
 		throws IOException
 	{if (!match(chan, DATA) || (count < 0)) return;

		int i;
		Class typ= param.getClass();
 		int comps= getIntParam("Pixel.Components");

		if (cache == null) cache= makeCache(null);

		if (pos < 0) pos= getLongParam("Pixel.Total"); 

		pos *= comps;

		int width= parent.getIntParam("Pixel.Channel.Master", "Pixel.Width");
		int height= parent.getIntParam("Pixel.Channel.Master", "Pixel.Height");
		long area= width*height;

		// When no pass count is set, data is stored as it comes, without averaging; array calls
		// with a count of 0 store nothing.
		if (maxSample == 0)
		{if (typ.isArray())
				if (count > 0) cache.put(pos, param, start, count);
				else System.out.println("PixelAve.process: array count=0");
			else
				cache.put(pos, param);

			return;
		}

		// A single value is divided by maxSample in its own type and then added; integer division
		// drops the remainder, so 7 over 4 passes adds 1.
		if (!typ.isArray())
		{Number val= (Number) param;

			switch (Pipeline.getType(typ))
			{case 1: 
					cache.putByte(pos, cache.getByte(pos) + val.byteValue()/maxSample); break;
				case 2: 
					cache.putShort(pos, cache.getShort(pos) + val.shortValue()/maxSample); break;
				case 3: 
					cache.putInt(pos, cache.getInt(pos) + val.intValue()/maxSample); break;
				case 5: 
					cache.putLong(pos, cache.getLong(pos) + val.longValue()/maxSample); break;
				case 4: 
					cache.putFloat(pos, cache.getFloat(pos) + val.floatValue()/maxSample); break;
				case 6: 
					cache.putDouble(pos, cache.getDouble(pos) + val.doubleValue()/maxSample); break;
			}

			debug(pos, 1);
			return;
		}

		// For arrays, the outer switch picks the incoming element type, as the casts show, and the
		// inner switch picks the cache type from Pixel.Type. Integer-to-integer cases divide
		// directly. Integers going to float or double are scaled to a fraction by their type's
		// range, and floats going to integers are scaled up by it.
		switch (Pipeline.getType(typ))
		{case 1: 
				byte[] barray= (byte[]) param;

				switch (getByteParam("Pixel.Type"))
				{case 1: 
						for (i= 0; i<count; i++) 
							cache.putByte(pos+i, cache.getByte(pos+i) + barray[i+start]/maxSample); 
						break;
					case 2: 
						for (i= 0; i<count; i++) 
							cache.putShort(pos+i, cache.getShort(pos+i) + (short)(barray[i+start]/maxSample)); 
						break;
					case 3: 
						for (i= 0; i<count; i++) 
							cache.putInt(pos+i, cache.getInt(pos+i) + barray[i+start]/maxSample); 
						break;
					case 5: 
						for (i= 0; i<count; i++) 
							cache.putLong(pos+i, cache.getLong(pos+i) + barray[i+start]/maxSample); 
						break;
					case 4: 
						for (i= 0; i<count; i++) 
						{float fl= barray[i+start]&0xFF;

							cache.putFloat(pos+i, cache.getFloat(pos+i) + fl/(maxSample*255)); 
						}
						break;
					case 6: 
						for (i= 0; i<count; i++) 
						{double dbl= barray[i+start]&0xFF;

							cache.putDouble(pos+i, cache.getDouble(pos+i) + dbl/(maxSample*255)); 
						}
						break;
				}
				break;
			case 2: 
				short[] sarray= (short[]) param;

				switch (getByteParam("Pixel.Type"))
				{case 1: 
						for (i= 0; i<count; i++) 
							cache.putByte(pos+i, cache.getByte(pos+i) + (byte)(sarray[i+start]/maxSample)); 
						break;
					case 2: 
						for (i= 0; i<count; i++) 
							cache.putShort(pos+i, cache.getShort(pos+i) + sarray[i+start]/maxSample); 
						break;
					case 3: 
						for (i= 0; i<count; i++) 
							cache.putInt(pos+i, cache.getInt(pos+i) + sarray[i+start]/maxSample); 
						break;
					case 5: 
						for (i= 0; i<count; i++) 
							cache.putLong(pos+i, cache.getLong(pos+i) + sarray[i+start]/maxSample); 
						break;
					case 4: 
						for (i= 0; i<count; i++) 
						{float fl= sarray[i+start]&0xFFFF;

							cache.putFloat(pos+i, cache.getFloat(pos+i) + fl/(maxSample*65535)); 
						}
						break;
					case 6: 
						for (i= 0; i<count; i++) 
						{double dbl= sarray[i+start]&0xFFFF;

							cache.putDouble(pos+i, cache.getDouble(pos+i) + dbl/(maxSample*65535)); 
						}
						break;
				}
				break;
			case 3: 
				int[] iarray= (int[]) param;

				switch (getByteParam("Pixel.Type"))
				{case 1: 
						for (i= 0; i<count; i++) 
							cache.putByte(pos+i, cache.getByte(pos+i) + (byte)(iarray[i+start]/maxSample)); 
						break;
					case 2: 
						for (i= 0; i<count; i++) 
							cache.putShort(pos+i, cache.getShort(pos+i) + (short)(iarray[i+start]/maxSample)); 
						break;
					case 3: 
						for (i= 0; i<count; i++) 
							cache.putInt(pos+i, cache.getInt(pos+i) + iarray[i+start]/maxSample); 
						break;
					case 5: 
						for (i= 0; i<count; i++) 
							cache.putLong(pos+i, cache.getLong(pos+i) + iarray[i+start]/maxSample); 
						break;
					case 4: 
						for (i= 0; i<count; i++) 
						{float fl= iarray[i+start];

							// Signed ints are divided by Integer.MAX_VALUE, so negative inputs add
							// negative fractions.
							cache.putFloat(pos+i, cache.getFloat(pos+i) + fl/Integer.MAX_VALUE/maxSample); 
						}
						break;
					case 6: 
						for (i= 0; i<count; i++) 
						{double dbl= iarray[i+start];

							cache.putDouble(pos+i, cache.getDouble(pos+i) + dbl/Integer.MAX_VALUE/maxSample); 
						}
						break;
				}
				break;
			case 5: 
				long[] larray= (long[]) param;

				switch (getByteParam("Pixel.Type"))
				{case 1: 
						for (i= 0; i<count; i++) 
							cache.putByte(pos+i, cache.getByte(pos+i) + (byte)(larray[i+start]/maxSample)); 
						break;
					case 2: 
						for (i= 0; i<count; i++) 
							cache.putShort(pos+i, cache.getShort(pos+i) + (short)(larray[i+start]/maxSample)); 
						break;
					case 3: 
						for (i= 0; i<count; i++) 
							cache.putInt(pos+i, cache.getInt(pos+i) + (int)(larray[i+start]/maxSample)); 
						break;
					case 5: 
						for (i= 0; i<count; i++) 
							cache.putLong(pos+i, cache.getLong(pos+i) + larray[i+start]/maxSample); 
						break;
					case 4: 
						for (i= 0; i<count; i++) 
						{float fl= larray[i+start];

							cache.putFloat(pos+i, cache.getFloat(pos+i) + fl/Long.MAX_VALUE/maxSample); 
						}
						break;
					case 6: 
						for (i= 0; i<count; i++) 
						{double dbl= larray[i+start];

							cache.putDouble(pos+i, cache.getDouble(pos+i) + dbl/Long.MAX_VALUE/maxSample); 
						}
						break;
				}
				break;
			case 4: 
				float[] farray= (float[]) param;

				switch (getByteParam("Pixel.Type"))
				{case 1: 
						for (i= 0; i<count; i++) 
							cache.putByte(pos+i, cache.getByte(pos+i) + (byte)(farray[i+start]*255/maxSample)); 
						break;
					case 2: 
						for (i= 0; i<count; i++) 
							cache.putShort(pos+i, cache.getShort(pos+i) + (short)(farray[i+start]*65535/maxSample)); 
						break;
					case 3: 
						for (i= 0; i<count; i++) 
							cache.putInt(pos+i, cache.getInt(pos+i) + (int)(farray[i+start]*(double)Integer.MAX_VALUE/maxSample)); 
						break;
					case 5: 
						for (i= 0; i<count; i++) 
							cache.putLong(pos+i, cache.getLong(pos+i) + (long)(farray[i+start]*Long.MAX_VALUE/maxSample)); 
						break;
					case 4: 
						for (i= 0; i<count; i++) 
						{float fl= farray[i+start];

							cache.putFloat(pos+i, cache.getFloat(pos+i) + fl/maxSample); 
						}
						break;
					case 6: 
						for (i= 0; i<count; i++) 
							cache.putDouble(pos+i, cache.getDouble(pos+i) + farray[i+start]/maxSample); 
						break;
				}
				break;
			case 6: 
				double[] darray= (double[]) param;

				switch (getByteParam("Pixel.Type"))
				{case 1: 
						for (i= 0; i<count; i++) 
							cache.putByte(pos+i, cache.getByte(pos+i) + (byte)(darray[i+start]*255/maxSample)); 
						break;
					case 2: 
						for (i= 0; i<count; i++) 
							cache.putShort(pos+i, cache.getShort(pos+i) + (short)(darray[i+start]*65535/maxSample)); 
						break;
					case 3: 
						for (i= 0; i<count; i++) 
							cache.putInt(pos+i, cache.getInt(pos+i) + (int)(darray[i+start]*Integer.MAX_VALUE/maxSample)); 
						break;
					case 5: 
						for (i= 0; i<count; i++) 
							cache.putLong(pos+i, cache.getLong(pos+i) + (long)(darray[i+start]*Long.MAX_VALUE/maxSample)); 
						break;
					case 4: 
						for (i= 0; i<count; i++) 
							cache.putFloat(pos+i, cache.getFloat(pos+i) + (float)(darray[i+start]/maxSample)); 
						break;
					case 6: 
						for (i= 0; i<count; i++) 
							cache.putDouble(pos+i, cache.getDouble(pos+i) + darray[i+start]/maxSample); 
						break;
				}
				break;
		}

		debug(pos, count);
 	}

	/**
	 * Sends the cache values just updated to the branch, one value per call, as the accumulated
	 * totals rather than the incoming values. Because pos is a multiple of comps, (pos+i)/comps is
	 * the pixel and i%comps is the component; pos 30, comps 3 and i 4 give pixel 11, component 1.
	 */
	protected void debug(long pos, int count)
	throws IOException
	{int i, comps= getIntParam("Pixel.Components");

		if (branch != null)
		{switch (getByteParam("Pixel.Type"))
			{case 1: 

					for (i= 0; i<count; i++) 
						branch.process(channel, (pos+i)/comps, new Byte(cache.getByte(pos+i)), i%comps, 1);
					break;
				case 2: 
					for (i= 0; i<count; i++) 
						branch.process(channel, (pos+i)/comps, new Short(cache.getShort(pos+i)), i%comps, 1);
					break;
				case 3: 
					for (i= 0; i<count; i++) 
						branch.process(channel, (pos+i)/comps, new Integer(cache.getInt(pos+i)), i%comps, 1);
					break;
				case 4: 
					for (i= 0; i<count; i++) 
						branch.process(channel, (pos+i)/comps, new Float(cache.getFloat(pos+i)), i%comps, 1);
					break;
				case 5: 
					for (i= 0; i<count; i++) 
						branch.process(channel, (pos+i)/comps, new Long(cache.getLong(pos+i)), i%comps, 1);
					break;
				case 6: 
					for (i= 0; i<count; i++) 
						branch.process(channel, (pos+i)/comps, new Double(cache.getDouble(pos+i)), i%comps, 1);
					break;
			}
		}
	}
}
