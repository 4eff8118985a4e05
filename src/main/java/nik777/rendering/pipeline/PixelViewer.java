/*
 * Draws pixel samples of a channel onto an ImageCanvas as 8-bit ARGB. begin reads the view
 * rectangle from the master channel and sets it on the canvas, and end tells the canvas it is
 * complete. process maps a linear position to x and y inside that view. For arrays it draws each
 * pixel after scaling its components to 0..255. A single boxed number carries one component, which
 * add collects in pixr, pixg and pixb until the pixel can be drawn. That state is shared across
 * calls, so a boxed pixel's components must arrive in index order.
 */
package nik777.rendering.pipeline;

import java.io.IOException;

import nik777.pipeline.Pipeline;
import nik777.pipeline.image.ImageCanvas;

public class PixelViewer extends PixelProcessor
{
   protected int type;
   protected int comps;

   protected long col;
   protected long row;
   /**
    * Number of positions in the view, width*height; larger positions wrap around.
    */
   protected long area;
   protected long width;
   protected long height;

   protected ImageCanvas canvas;

   /**
    * Components of a pixel fed one boxed number at a time, kept across add calls.
    */
   protected int pixa;
   protected int pixr;
   protected int pixg;
   protected int pixb;

   /**
    * Builds its own canvas over the caller's int pixel buffer.
    */
   public PixelViewer(int width, int height, int[] pixel)
   {
      canvas = new ImageCanvas(width, height, pixel);
   }

   public PixelViewer(ImageCanvas canvas)
   {
      this.canvas = canvas; 
   }

   public void begin()
   {
      System.out.println("PixelViewer.begin");

      col = parent.getLongParam(MASTER_CHANNEL, COL);
      row = parent.getLongParam(MASTER_CHANNEL, ROW);
      width = parent.getLongParam(MASTER_CHANNEL, WIDTH);
      height = parent.getLongParam(MASTER_CHANNEL, HEIGHT);
      area = width * height;

      type = getIntParam(TYPE);
      comps = getIntParam(COMPS);

      canvas.setView((int)col, (int)row, (int)width, (int)height);
   }
   
   public void end()
   {
      canvas.complete();
   } 
   
   // type codes: 1=byte, 2=short, 3=int, 4=float, 5=long, 6=double
   public void process(int chan, long pos, Object data, int start, int count) throws IOException
   {
      // Empty and negative counts are ignored.
      if(!match(chan, DATA) || count<=0)
         return;

      // A negative position is replaced by this processor's TOTAL parameter.
      if(pos < 0)
         pos = getLongParam(TOTAL);

      // Positions at or past the area wrap around, so pos equal to area gives the first pixel.
      if(pos >= area)
         pos = pos % area;
          
      // Row-major mapping: with width 640, pos 700 gives x 60, y 1, and with area 307200, pos
      // 307201 first wraps to 1.
      int x = (int)(pos % width);
      int y = (int)(pos / width);
      
      Class dataType = data.getClass();
      
      // A boxed number holds one component, and start is used as its index into add (0 r, 1 g, 2
      // b, 3 alpha).
      if(!dataType.isArray()) 
      {
         Number val = (Number)data;
         switch(Pipeline.getType(dataType)) 
         {
            case 1:
               add(x, y, start, (int)val.byteValue());
               break;
               
            case 2:
               add(x, y, start, (int)val.shortValue());
               break;
               
            case 3:
               add(x, y, start, (int)val.intValue());
               break;
               
            case 4:
               // Floating values scale [0..1] to [0..255], so 0.5 gives 127; out-of-range results
               // are clamped in add.
               add(x, y, start, (int)(val.floatValue()*255f));
               break;
               
            case 5:
               // Long values are divided by ltoi before clamping.
               add(x, y, start, (int)(val.longValue() / ltoi));
               break;
               
            case 6:
               add(x, y, start, (int)(val.doubleValue()*255f));
               break;
         } //type
         
         return;
      } //type

      byte[] barray;
      short[] sarray;
      int[] iarray;
      long[] larray;
      float[] farray;
      double[] darray;
      
      switch(Pipeline.getType(data.getClass())) 
      {
         case 1:
            barray = (byte[])data;
            // Byte and short components are drawn as given, with alpha 255 unless a fourth
            // component exists.
            for(int i=0; i < count; i+=comps)
               canvas.draw(x, y, 
                           comps>3? (int)barray[i+start+3] : 255,
                           barray[i+start], 
                           barray[i+start+1], 
                           barray[i+start+2]);
            break; 

         case 2:
            sarray = (short[])data;
            for(int i=0; i < count; i+=comps) 
                canvas.draw(x, y,
                            comps>3? (int)sarray[i+start+3] : 255,
                            sarray[i+start],
                            sarray[i+start+1],
                            sarray[i+start+2]);
            break;

         case 3:
            iarray = (int[])data;
            for(int i=0; i < count; i+=comps) 
            {
               // A lone int component is passed to the canvas as one value, otherwise it is
               // treated like the byte case.
               if(comps==1)
                  canvas.draw(x, y, iarray[i+start]);

               else
                  canvas.draw(x, y, 
                              comps>3? (int)iarray[i+start+3] : 255,
                              iarray[i+start],
                              iarray[i+start+1],
                              iarray[i+start+2]);
            }
            break;
             
         case 4:
            farray = (float[])data;
            for(int i=0; i < count; i+=comps) 
               canvas.draw(x, y, 
                           (int)(comps>3? farray[i+start+3]*255f : 255),
                           (int)(farray[i+start]*255f),
                           (int)(farray[i+start+1]*255f),
                           (int)(farray[i+start+2]*255f));
            break;

         //single component: argb packed in 16 bits each
         case 5:
            larray = (long[])data;
            int a,r,g,b;
            long lval;
            for(int i=0; i < count; i+=comps)
            {
               if(comps==1)
               {
                  lval = larray[i+start];
                  // 16 bits per channel, alpha highest: lval 0x00FF008000400020 gives a 255, r
                  // 128, g 64, b 32.
                  a = (int)((lval >> (16*3)) & 0xffff);
                  r = (int)((lval >> (16*2)) & 0xffff);
                  g = (int)((lval >> 16) & 0xffff);
                  b = (int)(lval & 0xffff);
               }
               else
               {
                  // Each component is divided by ltoi; with no fourth component, alpha is computed
                  // from Long.MAX_VALUE.
                  r = (int)(larray[i+start]   / ltoi);
                  g = (int)(larray[i+start+1] / ltoi);
                  b = (int)(larray[i+start+2] / ltoi);
                  a = (int)((comps>3? larray[i+start+3] : Long.MAX_VALUE)/ ltoi);
               }

               canvas.draw(x, y, a, r, g, b);
            }
            break;

         case 6:
            darray = (double[])data;
            // A missing alpha counts as 1.0, which gives 255.
            for(int i=0; i < count; i+=comps)
               canvas.draw(x, y, 
                           (int)((comps>3? darray[i+start+3]: 1.0)*255.0),
                           (int)(darray[i+start]*255.0),
                           (int)(darray[i+start+1]*255.0),
                           (int)(darray[i+start+2]*255.0));
            break; 
      } //type
   } //process
   
   /**
    * Clamps one component to 0..255 (-5 becomes 0, 300 becomes 255) and stores it. For three or
    * fewer components the pixel is drawn when blue arrives, and for four components it is drawn
    * when alpha arrives.
    */
   protected void add(int x, int y, int index, int val)
   {
      //clamp to [0..255]
      if(val<0) 
         val=0;

      if(val>255) 
         val=255;

      switch(index) 
      {
         //r
         case 0:
            pixr = val;
            break;
            
         //g
         case 1:
            pixg = val;
            break;
            
         case 2:
            pixb = val;

            //draw non-argb pixel
            if(comps <= 3)
               canvas.draw(x, y, 255, pixr, pixg, pixb);
            break;
            
         //argb
         case 3:
            // Alpha draws with the stored r, g and b, so those must have been added earlier.
            canvas.draw(x, y, val, pixr, pixg, pixb);
            break;
      }
   }

   protected static final long ltoi = 4294967298L;

} //PixelViewer
