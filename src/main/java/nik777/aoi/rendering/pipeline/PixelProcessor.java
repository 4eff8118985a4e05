/*
 * Base class for pixel pipeline stages. It fans a batch of fixed-size runs out to the
 * single-position process(), turns COMPLETE_EVENT into a complete() call, and builds a paged cache
 * sized from one image row.
 */
package nik777.aoi.rendering.pipeline;

import java.io.File;
import java.io.IOException;

import nik777.pipeline.PagedArray;
import nik777.pipeline.Processor;

/**
 * This is the base processor class for pixel data pipes.
 * It adds pixel specific event handling and cache creation.
 */
public abstract class PixelProcessor extends Processor implements PixelPipe
{
	protected PixelProcessor view;
	
	public PixelProcessor()
	{}
	
	public void view(PixelProcessor view)
	{
		view.add(branch);
		branch(view);
	}
	
	public void complete() throws IOException
	{}
	
	/**
	 * Splits count into count/per runs of per elements, each sent with its own position
	 * pos[i+init]; e.g. count 10 with per 4 sends two runs, and the last two elements are not
	 * passed on.
	 */
	public void process(int chan, long pos[], int init, int per, Object data, int start, int count) throws IOException
	{
		if (match(chan,DATA) && count>=0)
		{				
			
			int max=count/per;
			for (int i=0; i<max; i++)
			{
				process(chan, pos[i+init], data, start, per);					
				start+=per;
			}
		}
	}
	
	/**
	 * The event name match ignores case; an IOException from complete() or from the superclass
	 * handler is printed, not rethrown.
	 */
	protected void handleEvent(String event, String arg)
	{
		try
		{
			if (COMPLETE_EVENT.equalsIgnoreCase(event))
			{
				complete();
			}
			else super.handleEvent(event, arg);
		}
		catch(IOException e)
		{
			System.out.println("PixelProcessor.handleEvent: "+e);
		}
	}
	
	/**
	 *	Makes a new PagedArray based on parameter defaults
	 */
	protected PagedArray makeCache(String cachePath)
	{
		int type=getIntParam(TYPE);
		int cacheSize=getIntParam(CACHE_SIZE);
		// A cache size of 100 or less is replaced by 1048576 (1024*1024).
		if (cacheSize<=100) cacheSize=1024*1024;
		// One page holds one image row of components; e.g. width 640 with 3 comps gives 1920.
		int pageSize=parent.getIntParam(MASTER_CHANNEL, WIDTH)*getIntParam(COMPS);
		// The directory falls back from the argument to CACHE_DIR, then to java.io.tmpdir.
		if (cachePath==null || cachePath.length()==0) cachePath=getStringParam(CACHE_DIR);
		if (cachePath==null || cachePath.length()==0) cachePath=System.getProperty("java.io.tmpdir");
		File cacheDir=new File(cachePath);
		
		return new PagedArray(type, cacheSize, pageSize, cacheDir);		
	}


}
