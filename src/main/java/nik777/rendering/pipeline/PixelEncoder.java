/*
 * Writes one channel of pixel samples to a SeekableOutput as raw fixed-size values, converting
 * between the six numeric element types on the way. begin reads the image size from the parent's
 * master channel and reads the component count and target type from this processor's own
 * parameters. When open was not called first, begin also opens a numbered SeekableFile. process
 * turns a pixel position into a byte offset, seeks there and hands the samples to encode. encode
 * either copies the array unchanged or converts each element, scaling between integer ranges and
 * [0..1]. end flushes and closes the output, so begin must run before any process call and end
 * after the last one.
 */
package nik777.rendering.pipeline;

import java.io.File;
import java.io.IOException;
import java.net.URI;

import lombok.SneakyThrows;

import nik777.pipeline.Pipeline;
import nik777.pipeline.SeekableFile;
import nik777.pipeline.SeekableOutput;

//Encodes pixel data to a SeekableOutput

public class PixelEncoder extends PixelProcessor 
{
   /**
    * Destination for every sample; it is set by open or created in begin, and end flushes and
    * closes it.
    */
   protected SeekableOutput out;
   /**
    * Target element type code (1..6, see encode); it picks the inner conversion case and indexes
    * Pipeline.sizes to get the bytes per component on disk.
    */
   protected byte dataType;
   protected int width = 0;
   protected int height = 0;
   protected int comps = 0;
   /**
    * Components written per pixel; begin sets it equal to comps, so the passthrough test in encode
    * depends only on the element type.
    */
   protected int dataComps = 0;
   /**
    * Byte offset added to every computed file position; it starts at 0 and is not reassigned in
    * this class.
    */
   protected int dataStart = 0;

   public String type() { return "raw"; }
   /**
    * An output set here before begin stops begin from creating and opening its own file.
    */
   public void open(SeekableOutput out) { this.out = out; }
   
   /**
    * SneakyThrows lets checked exceptions from opening and starting the output leave begin even
    * though it declares none.
    */
   @SneakyThrows
   public void begin() 
   {
      // Image size comes from the master channel, while the component count and type are this
      // processor's own parameters.
      width = parent.getIntParam(MASTER_CHANNEL, WIDTH);
      height = parent.getIntParam(MASTER_CHANNEL, HEIGHT);
      comps = getIntParam(COMPS);
      dataType = getByteParam(TYPE);
      // The output keeps the same number of components per pixel as the input.
      dataComps = comps;

      System.out.println("PixelEncoder: width=" + width + 
                         "; height=" + height +
                         "; comps=" + comps +
                         "; dataComps=" + dataComps +
                         "; dataType=" + dataType);

      if(out==null)
      {
         // The first file index is read from the shared master channel, not from this processor's
         // parameters.
         String fname = getStringParam(FILE_PATH);
         int startNumber = parent.getIntParam(MASTER_CHANNEL, "Pipeline.FirstFileIndex");
      
         if(fname==null || fname.length()==0)
         {
            // The default name joins the home directory, the parent's name for this channel, a
            // MessageFormat number pattern padded to four digits, and the type() extension.
            String chan = parent.channel(channel);
            String path = System.getProperty("user.home");
            fname = path + File.separator + chan + "{0, number,0000}." + type();
         }

         // The new SeekableFile gets a 2048 buffer argument, is opened on the path and is given
         // startNumber as its index.
         out = new SeekableFile(2048);
         out.open(fname);
         ((SeekableFile)out).setIndex(startNumber);
      }
   
      // The output is started before any sample is written; process seeks and writes on the
      // assumption that this has run.
      out.begin("ScalableCache.NEW");
   
      // Listeners learn of the file through NEW_FILE_EVENT, whose payload is only the URI's path;
      // an output with no URI posts nothing.
      URI uri = out.getURI();
      if(uri!=null)
      {
         postEvent(NEW_FILE_EVENT, uri.getPath());
         System.out.println("Encoder: uri=" + uri.toString());
      }
   }
   
   /**
    * An IOException from flush or close is printed and swallowed; any other checked exception
    * leaves end unchecked through SneakyThrows.
    */
   @SneakyThrows
   public void end()
   {
      System.out.println("PixelEncoder.end: size=" + out.length());
      try
      {
         out.flush();
         out.close();
      }
      catch(IOException e)
      {
         System.out.println("PixelEncoder.end: " + e);
      }
   } 

   public void process(int chan, long pos, Object data, int start, int count) throws IOException
   {
      // Only data matching this channel is written; a negative count is dropped without writing
      // anything.
      if(!match(chan, DATA) || count<0)
         return;
               
      // Each pixel takes sizes[dataType] bytes times dataComps. For example, if sizes[dataType] is
      // 4 and dataComps is 3, pos 10 gives 0 + 10*4*3 = 120.
      long filepos = dataStart + pos*Pipeline.sizes[dataType]*dataComps;
      out.setPos(filepos);
      // The count returned by encode is not used here.
      encode(out, data, start, count);
   }

   // type codes: 1=byte, 2=short, 3=int, 4=float, 5=long, 6=double
   public int encode(SeekableOutput so, Object data, int start, int count) throws IOException
   {
      // The source element type picks the outer case and dataType the inner one. Elements are read
      // from data[start .. start+count-1] in steps of comps, so count should be a whole multiple
      // of comps.
      int i,j;
      int type = Pipeline.getType(data);

      //array of the same components as the original datatype
      if(type==dataType && comps==dataComps) 
      {
         // With the same type and component count, the whole slice goes out in one write with no
         // per-element conversion.
         so.write(data, start, count);
         return count;
      }

      byte[] barray = null;
      short[] sarray = null;
      int[] iarray = null;
      float[] farray = null;
      long[] larray = null;
      double[] darray = null;
   
      switch(type)
      {
         case 1:
            barray = (byte[])data;
            switch(dataType) 
            {
               case 1:
                  for(i=0; i<count; i+=comps)
                     for(j=0; j < dataComps; j++)
                        out.writeByte(barray[i+start+j]);
                  break;
                  
               // Widening keeps the sign, so byte -1 is written as short -1, unlike the masked
               // float and double paths.
               case 2:
                  for(i=0; i<count; i+=comps)
                     for(j=0; j < dataComps; j++)
                        out.writeShort((short)barray[i+start+j]);
                  break;
                  
               case 3:
                  for(i=0; i<count; i+=comps)
                     for(j=0; j < dataComps; j++)
                        out.writeInt((int)barray[i+start+j]);
                  break;
                  
               //byte scaled to float [0..1]
               case 4:
                  // The 0xFF mask reads the byte as unsigned: -1 becomes 255 and then 1.0f, and
                  // -128 becomes 128 and then about 0.502f.
                  for(i=0; i<count; i+=comps)
                     for(j=0; j < dataComps; j++)
                        out.writeFloat((float)(barray[i+start+j]&0xFF)/(float)255);
                  break;
                  
               case 5:
                  for(i=0; i<count; i+=comps)
                     for(j=0; j < dataComps; j++)
                        out.writeLong((long)barray[i+start+j]);
                  break;
                  
               //byte scaled to double [0..1]
               case 6:
                  for(i=0; i<count; i+=comps)
                     for(j=0; j < dataComps; j++)
                        out.writeDouble((double)(barray[i+start+j]&0xFF)/(double)255);
                  break;
            }
            break; //BYTE
            
         case 2:
            sarray = (short[])data;
            switch(dataType) 
            {
               case 1:
                  for(i=0; i<count; i+=comps)
                     for(j=0; j < dataComps; j++)
                        out.writeByte((byte)sarray[i+start+j]);
                  break;
                  
               case 2:
                  for(i=0; i<count; i+=comps)
                     for(j=0; j < dataComps; j++)
                        out.writeShort(sarray[i+start+j]);
                  break;
                  
               case 3:
                  for(i=0; i<count; i+=comps)
                     for(j=0; j < dataComps; j++)
                        out.writeInt((int)sarray[i+start+j]);
                  break;
                  
               //short scaled to float [0..1]
               case 4:
                  // The 0xFFFF mask reads the short as unsigned: -1 becomes 65535 and then 1.0f.
                  for(i=0; i<count; i+=comps)
                     for(j=0; j < dataComps; j++)
                        out.writeFloat((float)(sarray[i+start+j]&0xFFFF)/(float)65535);
                  break;
                  
               case 5:
                  for(i=0; i<count; i+=comps)
                     for(j=0; j < dataComps; j++)
                        out.writeLong((long)sarray[i+start+j]);
                  break;
                  
               //short scaled to double [0..1]
               case 6:
                  for(i=0; i<count; i+=comps)
                     for(j=0; j < dataComps; j++)
                        out.writeDouble((double)(sarray[i+start+j]&0xFFFF)/(double)65535);
                  break;
            }
            break; //SHORT
            
         case 3:
            iarray = (int[])data;
            switch(dataType) 
            {
               case 1:
                  for(i=0; i<count; i+=comps)
                     for(j=0; j < dataComps; j++)
                        out.writeByte(iarray[i+start+j]);
                  break;
                  
               case 2:
                  for(i=0; i<count; i+=comps)
                     for(j=0; j < dataComps; j++)
                        out.writeShort(iarray[i+start+j]);
                  break;
                  
               case 3:
                  for(i=0; i<count; i+=comps)
                     for(j=0; j < dataComps; j++)
                        out.writeInt(iarray[i+start+j]);
                  break;
                  
               // No mask is applied, so negative ints give negative floats; Integer.MAX_VALUE
               // gives exactly 1.0f.
               case 4:
                  for(i=0; i<count; i+=comps)
                     for(j=0; j < dataComps; j++)
                        out.writeFloat((float)iarray[i+start+j]/(float)Integer.MAX_VALUE);
                  break;
                  
               case 5:
                  for(i=0; i<count; i+=comps)
                     for(j=0; j < dataComps; j++)
                        out.writeLong((long)iarray[i+start+j]);
                  break;
                  
               case 6:
                  for(i=0; i<count; i+=comps)
                     for(j=0; j < dataComps; j++)
                        out.writeDouble((double)iarray[i+start+j]/(double)Integer.MAX_VALUE);
                  break;
            }
            break; //INT
            
         case 4:
            farray = (float[])data;
            switch(dataType)
            {
               //float scaled [0..1] to byte [0..255]
               case 1:
                  // The cast truncates: 0.5f gives 127.5, written as 127, and 1.0f gives 255.
                  for(i=0; i<count; i+=comps)
                     for(j=0; j < dataComps; j++)
                        out.writeByte((int)(farray[i+start+j]*(float)255));
                  break;
                  
               //float scaled [0..1] to short [0..65535]
               case 2:
                  // 1.0f gives 65535, and the short cast keeps those bits as -1, which reads back
                  // as 1.0 through the masked short-to-float path.
                  for(i=0; i<count; i+=comps)
                     for(j=0; j < dataComps; j++)
                        out.writeShort((short)(farray[i+start+j]*(float)65535));
                  break;
                  
               //float scaled [0..1] to int [0..Integer.MAX_VALUE]
               case 3:
                  for(i=0; i<count; i+=comps)
                     for(j=0; j < dataComps; j++)
                        out.writeInt((int)(farray[i+start+j]*(float)Integer.MAX_VALUE));
                  break;
                  
               case 4:
                  for(i=0; i<count; i+=comps)
                     for(j=0; j < dataComps; j++)
                        out.writeFloat(farray[i+start+j]);
                  break;
                  
               //float scaled [0..1] to long [0..Long.MAX_VALUE]
               case 5:
                  for(i=0; i<count; i+=comps)
                     for(j=0; j < dataComps; j++)
                        out.writeLong((long)(farray[i+start+j]*(float)Long.MAX_VALUE));
                  break;
                  
               case 6:
                  for(i=0; i<count; i+=comps)
                     for(j=0; j < dataComps; j++)
                        out.writeDouble((double)farray[i+start+j]);
                  break;
            }
            break; //FLOAT
            
         case 5:
            larray = (long[])data;
            switch(dataType)
            {
               case 1:
                  for(i=0; i<count; i+=comps)
                     for(j=0; j < dataComps; j++)
                        out.writeByte((int)larray[i+start+j]);
                  break;
                  
               case 2:
                  for(i=0; i<count; i+=comps)
                     for(j=0; j < dataComps; j++)
                        out.writeShort((int)larray[i+start+j]);
                  break;
                  
               case 3:
                  for(i=0; i<count; i+=comps)
                     for(j=0; j < dataComps; j++)
                        out.writeInt((int)larray[i+start+j]);
                  break;
                  
               //long scaled [0..Long.MAX_VALUE] to float [0..1]
               case 4:
                  // Long.MAX_VALUE maps to 1.0f and negative values to negative floats.
                  for(i=0; i<count; i+=comps)
                     for(j=0; j < dataComps; j++)
                        out.writeFloat((float)larray[i+start+j]/(float)Long.MAX_VALUE);
                  break;
                  
               case 5:
                  for(i=0; i<count; i+=comps)
                     for(j=0; j < dataComps; j++) 
                        out.writeLong(larray[i+start+j]);
                  break;
                                                  
               case 6:
                  for(i=0; i<count; i+=comps)
                     for(j=0; j < dataComps; j++)
                        out.writeDouble((double)larray[i+start+j]/(double)Long.MAX_VALUE);
                  break;
            }
            break; //LONG
            
         case 6:
            darray = (double[])data;
            switch(dataType)
            {
               case 1:
                  // 0.5 gives 127, while 1.0 gives 255, which the byte cast stores as -1 (bits
                  // 0xFF).
                  for(i=0; i<count; i+=comps)
                     for(j=0; j < dataComps; j++)
                        out.writeByte((byte)(darray[i+start+j]*(double)255));
                  break;
                  
               case 2:
                  for(i=0; i<count; i+=comps)
                     for(j=0; j < dataComps; j++)
                        out.writeShort((short)(darray[i+start+j]*(double)65535));
                  break;
                  
               case 3:
                  for(i=0; i<count; i+=comps)
                     for(j=0; j < dataComps; j++)
                        out.writeInt((int)(darray[i+start+j]*Integer.MAX_VALUE));
                  break;
                  
               case 4:
                  for(i=0; i<count; i+=comps)
                     for(j=0; j < dataComps; j++)
                        out.writeFloat((float)darray[i+start+j]);
                  break;
                  
               case 5:
                  for(i=0; i<count; i+=comps)
                     for(j=0; j < dataComps; j++)
                        out.writeLong((long)(darray[i+start+j]*Long.MAX_VALUE));
                  break;
                  
               case 6:
                  for(i=0; i<count; i+=comps)
                     for(j=0; j < dataComps; j++)
                        out.writeDouble(darray[i+start+j]);
                  break;
            }
            break; //DOUBLE
      } //type

      // count is returned even when the type codes matched no case and nothing was written.
      return count;
   } //encode

} //PixelEncoder
