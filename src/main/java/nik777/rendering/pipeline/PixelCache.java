/*
 * Cached pipeline stage whose batch process call splits the array into skip-sized slices, one for
 * each pos entry starting at init; a Pixel.Complete event calls complete(), which does nothing.
 */
package nik777.rendering.pipeline;

import java.io.IOException;

import nik777.pipeline.CachedProcessor;

public class PixelCache extends CachedProcessor implements PixelPipe
{public void complete() throws IOException {}

	public void process(int chan, long[] pos, int init, int skip, Object array, int start, int count) throws IOException
 	{if (!match(chan, (byte) 1) || (count < 0)) return;

		int i, max= count/skip; for (i= 0; i<max; i++) {process(chan, pos[i+init], array, start, skip); start += skip;}
	}

	protected void handleEvent(String chan, String type)
	{try
		{if ("Pixel.Complete".equalsIgnoreCase(chan)) complete(); else super.handleEvent(chan, type);}
		catch(IOException ex) {System.out.println("PixelCache.handleEvent: " + ex);}
	}
}
