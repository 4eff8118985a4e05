/*
 * Base for pixel pipeline stages, adding PixelPipe parameter handling to Processor. Segmented
 * process calls are cut into single-position process calls that subclasses implement.
 * COMPLETE_EVENT is routed to the complete hook. makeCache sizes a PagedArray from the type,
 * component and width parameters, with fallbacks for its size and directory.
 */
package nik777.rendering.pipeline;

import java.io.File;
import java.io.IOException;

import nik777.pipeline.PagedArray;
import nik777.pipeline.Processor;

/*
** PixelProcessor.Java
**
** A Processor that handles PixelPipe parameters
**
*/

public abstract class PixelProcessor extends Processor implements PixelPipe
{
///////////////////////////////////////////////////////////////////////////
//Parent/Branch Attributes

   protected PixelProcessor view;

   /**
    * Adds this processor's branch to the given view, then passes the view to branch(..).
    */
   public void view(PixelProcessor view)
   {
      view.add(branch);
      branch(view);
   }

////////////////////////////////////////////////////////////////////////////////// 
//Processing

   public void complete() throws IOException
   {
   }

   //split segmented pixel data into one process call per position
   public void process(int chan, long[] pos, int init, int per, Object data, int start, int count) throws IOException
   {
      if(!match(chan, DATA))
         return;

      if(count < 0)
         return;

      // Each slice is per elements long and takes the next position from pos starting at init. For
      // example, count 12 with per 3 makes four calls using pos[init] to pos[init+3], and start
      // advances by 3 each time; a remainder such as count 13 leaves the last element unused.
      int max = count / per;
      for(int i=0; i<max; i++)
      {
         process(chan, pos[i+init], data, start, per);
         start = start + per;
      }
   }

////////////////////////////////////////////////////////////////////////////////// 
//Events

   //Subclasses should override handleEvent and form their own conditionals
   protected void handleEvent(String subject, String payload)
   {
      try
      { 
         // Subjects are compared ignoring case; other subjects go to Processor's handler, and an
         // IOException from complete is printed rather than thrown.
         if(COMPLETE_EVENT.equalsIgnoreCase(subject))
         {
            complete();
         } 
         else
            super.handleEvent(subject, payload);
      }
      catch(IOException e)
      {
         System.out.println("PixelProcessor.handleEvent: " + e);
      }
   }

////////////////////////////////////////////////////////////////////////////////// 
//Cache

   protected PagedArray makeCache(String cachePath)
   {   
      int type = getIntParam(TYPE);

      int cacheSize = getIntParam(CACHE_SIZE);
      // Sizes of 100 or less, including 0 and negatives, fall back to 0x100000.
      if(cacheSize <= 100)
         cacheSize = 0x100000;

      // One page holds one image row: width 640 with 3 components gives 1920 elements.
      int pageSize = parent.getIntParam(MASTER_CHANNEL, WIDTH) * getIntParam(COMPS);
		
      // The directory falls back from the argument to CACHE_DIR and then to the JVM temp
      // directory.
      if(cachePath==null || cachePath.length()==0)
         cachePath = getStringParam(CACHE_DIR);

      if(cachePath==null || cachePath.length()==0)
         cachePath = System.getProperty("java.io.tmpdir");

      File cacheDir = new File(cachePath);

      return new PagedArray(type, cacheSize, pageSize, cacheDir);
   }

} //PixelProcessor
