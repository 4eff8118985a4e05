/*
 * Converts interleaved pixel-component arrays between sRGB and linear RGB for each pipeline
 * element type, choosing the branch from the arrays' component types. Pixels are laid out with
 * comps elements each, the fourth being alpha; int and long outputs are packed one value per pixel
 * when the array length equals the pixel count. Lookup tables are static, built lazily on first
 * need, and read from or written to the preferences plugin through PluginRegistry exported
 * methods. sRGB2linearRGB converts only byte input. linearRGB2sRGB fills only byte and float
 * outputs, the float path relying on a row cache filled by its private overloads.
 */
package nik777.aoi.rendering;

import evravan.PluginRegistry;

import nik777.pipeline.Pipeline;
import nik777.sourceforge.logging.Log;

/**
 * Pipeline type codes used below: 1 byte, 2 short, 3 int, 4 float, 5 long, 6 double.
 */
public class ColourTranslator {
  /**
   * Static tables shared by all instances, null until the first conversion that needs them.
   */
  private static float linearRGB8bitFloat[] = null;
  private static float sRGB8bitFloat[] = null;
  /**
   * Each int entry is the rounded 8-bit result times 0xFFFFFF; readers divide by 0xFFFFFF to
   * recover the byte, or by 0xFFFF for a 16-bit value.
   */
  private static int linearRGB8bitInt[] = null;
  private static int sRGB8bitInt[] = null;
  /**
   * 256 rows of 256 floats, indexed by the high and low bytes of a 16-bit position; rows stay null
   * until first used.
   */
  private static float sRGB16bitFloat[][] = null;
  private static float linearRGB16bitFloat[][] = null;
  

  /**
   * Long.MAX_VALUE/127, the scale of the long conversions below.
   */
  protected final static long Long2Byte = 0x0102040810204081L;
  /**
   * Passed as the default to preferences.getArray, so a zero-length reply means no copy was
   * stored.
   */
  protected final static int EMPTY_INT_ARRAY[] = {};
  protected final static float EMPTY_FLOAT_ARRAY[] = {};
 /**
  * Invert the non-linear operation used to get 
  * sRGB colour values
  */
  public static int sRGB2linearRGB(Object input, int comps, int istart, int count, Object output, int ostart) throws Exception {
    
    // getComponentType is null for a non-array, so such an argument fails before any table is
    // touched.
    Class type = input.getClass().getComponentType();
    if (type == null)
      throw new Exception("ColourTranslator.linearRGB8bitFloat: input is not an array");
    
    int inType = Pipeline.getType(type);
    
    type = output.getClass().getComponentType();
    if (type == null)
      throw new Exception("ColourTranslator.linearRGB8bitFloat: output is not an array");

    int outType = Pipeline.getType(type);

    // Tables are built once. A stored copy from the preferences plugin is tried first. Any failure
    // there is logged and, like the empty default of a copy never stored, falls back to computing
    // the tables.
    if (linearRGB8bitFloat == null) {
      try { linearRGB8bitFloat = (float[])  PluginRegistry.invokeExportedMethod("preferences.getArray", new Object[]{"ColourTranslator", "linearRGB8bitFloat-v1", EMPTY_FLOAT_ARRAY});
            linearRGB8bitInt = (int[])  PluginRegistry.invokeExportedMethod("preferences.getArray", new Object[]{"ColourTranslator", "linearRGB8bitInt-v1", EMPTY_INT_ARRAY}); } catch (Exception e) { Log.exception(e); }
      // Both tables must come back non-empty; otherwise both are recomputed and stored, so they
      // always stay in step.
      if (linearRGB8bitFloat == null || linearRGB8bitFloat.length == 0 || linearRGB8bitInt == null || linearRGB8bitInt.length == 0) {
        linearRGB8bitFloat = new float[256];
        linearRGB8bitInt = new int[256];

        for (int i=0;i<256;i++) {
          double val = i/255.0;
          // i=0 and i=1 fall on the linear segment; i=1 gives 0.00392/12.92, about 0.000304.
          if (val <=  0.003928)
            linearRGB8bitFloat[i] = (float)(val/12.92);
          else
            linearRGB8bitFloat[i] =(float)Math.pow((val+0.055)/1.055,2.4);
          // For i=128 the curve gives about 0.2159; times 255 rounds to 55, stored as 55*0xFFFFFF
          // and read back as 55.
          linearRGB8bitInt[i] = Math.round(linearRGB8bitFloat[i]*0xFF)*0xFFFFFF;
        }

        try { 
          PluginRegistry.invokeExportedMethod("preferences.putArray", new Object[]{"ColourTranslator", "linearRGB8bitFloat-v1", linearRGB8bitFloat});
          PluginRegistry.invokeExportedMethod("preferences.putArray", new Object[]{"ColourTranslator", "linearRGB8bitInt-v1", linearRGB8bitInt});
        } catch (Exception e) { Log.exception(e); }

      }
    }
    int total = 0;
    // Only byte input has a branch; for any other input type nothing is written.
    switch (inType) {
      case 1:{//Convert from sRGB
        byte[] in = (byte[])input;
        switch (outType) {
          case 1:{//Convert to linearRGB8bit
            byte[] out = (byte[])output;
            // count counts array elements, not pixels, since i steps by comps: four RGBA pixels
            // need count 16.
            for (int i=0;i<count;i+=comps) {
              // The cast keeps the low 8 bits, so 200 is stored as -56 and is read back with
              // &0xFF.
              out[i+ostart] = (byte)(linearRGB8bitInt[in[i+istart]&0xFF]/0xFFFFFF);
              out[i+ostart+1] = (byte)(linearRGB8bitInt[in[i+istart+1]&0xFF]/0xFFFFFF);
              out[i+ostart+2] = (byte)(linearRGB8bitInt[in[i+istart+2]&0xFF]/0xFFFFFF);
              // When input and output are the same array the alpha is already in place, so it is
              // copied only between distinct arrays.
              if (comps>3 && input!=output){
                out[i+ostart+3] = in[i+istart+3];
              }
            }
          }break;
          case 2:{//Convert to linearRGB16bit
            short[] out = (short[])output;
            for (int i=0;i<count;i+=comps) {
              out[i+ostart] = (short)(linearRGB8bitInt[in[i+istart]&0xFF]/0xFFFF);
              out[i+ostart+1] = (short)(linearRGB8bitInt[in[i+istart+1]&0xFF]/0xFFFF);
              out[i+ostart+2] = (short)(linearRGB8bitInt[in[i+istart+2]&0xFF]/0xFFFF);
              if (comps>3 && input!=output)
                out[i+ostart+3] = (short)(in[i+istart+3]*0xFF);
            }
          }break;
          case 3:{//Convert to 0xAARRGGBB integer
            int[] out = (int[])output;
            // One int per pixel selects packed output: 16 RGBA bytes with comps 4 into an int[4].
            // Otherwise each component gets the table's raw scaled int.
            if (out.length == in.length/comps) {
              for (int i=0;i<count;i+=comps) {
                // Alpha goes in the top byte, or 0xFF000000 (opaque) when there are only three
                // components.
                out[i/comps+ostart] = ((comps>3)?(in[i+istart+3]<<24):0xFF000000) + (((linearRGB8bitInt[in[i+istart]&0xFF]/0xFFFFFF)&0xFF)<<16) + (((linearRGB8bitInt[in[i+istart+1]&0xFF]/0xFFFFFF)&0xFF)<<8) + ((linearRGB8bitInt[in[i+istart+2]&0xFF]/0xFFFFFF)&0xFF);
              }
            }
            else
              for (int i=0;i<count;i+=comps) {
                out[i+ostart] = linearRGB8bitInt[in[i+istart]&0xFF];
                out[i+ostart+1] = linearRGB8bitInt[in[i+istart+1]&0xFF];
                out[i+ostart+2] = linearRGB8bitInt[in[i+istart+2]&0xFF];
                if (comps>3 && input!=output)
                  out[i+ostart+3] = in[i+istart+3]*0xFFFFFF;
              }
          }break;
          case 4:{//Convert to linearRGB32bitFloat
            float[] out = (float[])output;
            for (int i=0;i<count;i+=comps) {
              out[i+ostart] = linearRGB8bitFloat[in[i+istart]&0xFF];
              out[i+ostart+1] = linearRGB8bitFloat[in[i+istart+1]&0xFF];
              out[i+ostart+2] = linearRGB8bitFloat[in[i+istart+2]&0xFF];
              if (comps>3 && input!=output)
                out[i+ostart+3] = in[i+istart+3];
            }
          }break;
          case 5:{//Convert to 0xAAAArrrrggggbbbb long
            long[] out = (long[])output;
            if (out.length == in.length/comps)
              for (int i=0;i<count;i+=comps) {
                // Packed 16 bits per channel; alpha byte 0xAB becomes 0xABAB through *0x101, and
                // colour channels are the linear float times 0xFFFF.
                out[i/comps+ostart] = ((comps>3)?((in[i+istart+3]&0xFFL)*0x101<<48):0xFFFFL<<48) + ((((long)(linearRGB8bitFloat[in[i+istart]&0xFF]*0xFFFF))&0xFFFF)<<32) + ((((long)(linearRGB8bitFloat[in[i+istart+1]&0xFF]*0xFFFF))&0xFFFF)<<16) + ((int)((linearRGB8bitFloat[in[i+istart+2]&0xFF]*0xFFFF)));
              }
            else
              for (int i=0;i<count;i+=comps) {
                // Unpacked components are the linear float scaled by Long2Byte, so 1.0 maps to
                // Long2Byte.
                out[i+ostart]   = (long)(linearRGB8bitFloat[in[i+istart]&0xFF]*Long2Byte);
                out[i+ostart+1] = (long)(linearRGB8bitFloat[in[i+istart+1]&0xFF]*Long2Byte);
                out[i+ostart+2] = (long)(linearRGB8bitFloat[in[i+istart+2]&0xFF]*Long2Byte);
                if (comps>3 && input!=output)
                  out[i+ostart+3] = (int)(in[i+istart+3]*Long2Byte);
              }
          }break;
          case 6:{//Convert to linearRGB64bitFloat
                double[] out = (double[])output;
                for (int i=0;i<count;i+=comps) {
                  // Float and double outputs take the unrounded linear value straight from the
                  // float table.
                  out[i+ostart] = linearRGB8bitFloat[in[i+istart]&0xFF];
                  out[i+ostart+1] = linearRGB8bitFloat[in[i+istart+1]&0xFF];
                  out[i+ostart+2] = linearRGB8bitFloat[in[i+istart+2]&0xFF];
                  if (comps>3 && input!=output)
                    out[i+ostart+3] = in[i+istart+3];
                }
          }break;
        }
      }break;
    }
    // No branch changes total, so the method returns 0.
    return total;
  }

 /**
  * Apply the non-linear operation used to get 
  * sRGB colour values
  */
  public int linearRGB2sRGB(Object input, int comps, int istart, int count, Object output, int ostart) throws Exception {
    
    // Only byte and float outputs are converted. Byte output uses a 256-entry table built once.
    // Float output uses a row cache that fills on demand, or for byte input the byte table.
    Class type = input.getClass().getComponentType();
    if (type == null)
      throw new Exception("ColourTranslator.linearRGB8bitFloat: input is not an array");
    
    // Type codes follow the class comment: 1 byte up to 6 double.
    int inType = Pipeline.getType(type);
    
    type = output.getClass().getComponentType();
    if (type == null)
      throw new Exception("ColourTranslator.linearRGB8bitFloat: output is not an array");

    int outType = Pipeline.getType(type);

    // The byte table is built only when byte input or output is requested.
    if ((outType == 1 || inType == 1) && sRGB8bitFloat == null) {
      try { sRGB8bitInt = (int[])  PluginRegistry.invokeExportedMethod("preferences.", new Object[]{"ColourTranslator", "sRGB8bitFloat-v1", new int[0]}); } catch (Exception e) { Log.exception(e); }
      // sRGB8bitFloat decides whether the tables are computed; when it does, both arrays are
      // replaced.
      if (sRGB8bitFloat == null) {
        sRGB8bitFloat = new float[256];
        sRGB8bitInt = new int[256];

        for (int i=0;i<256;i++) {
          double val = i/255.0;
          // Entries are scaled to 0..255. For i=128 the curve gives about 0.7367, times 255 is
          // about 187.8, so the int entry reads back as 188.
          if (val <=  0.00304)
            sRGB8bitFloat[i] = (float)(val*12.92*255);
          else
            sRGB8bitFloat[i] =(float)(255*(1.055*Math.pow(val,1/2.4)-0.055));
          sRGB8bitInt[i] = Math.round(sRGB8bitFloat[i])*0xFFFFFF;
        }

        try { 
          PluginRegistry.invokeExportedMethod("preferences.putArray", new Object[]{"ColourTranslator", "sRGB8bitFloat-v1", sRGB8bitFloat});
          PluginRegistry.invokeExportedMethod("preferences.putArray", new Object[]{"ColourTranslator", "sRGB8bitInt-v1", sRGB8bitInt});
        } catch (Exception e) { Log.exception(e); }
      }
    }
    // Float output reads sRGB16bitFloat, which has 256 rows. Each row starts null and is built by
    // linearRGB2sRGB(float) when first needed.
    if (outType != 1 && sRGB16bitFloat == null) {
      sRGB16bitFloat = new float[256][];
      for (int i=0;i<256;i++)
        sRGB16bitFloat[i] = null;
    }

    int total = 0;
    switch (outType) {
      // Every byte-output branch reduces its input to an index 0..255 into sRGB8bitInt.
      case 1:{//convert from linearRGB by use of stored table
        byte out[] = (byte[])output;
        switch (inType) {
          case 1:{
            byte[] in = (byte[])input;
            for (int i=0;i<count;i+=comps) {
              out[i+ostart] = (byte)(sRGB8bitInt[in[i+istart]&0xFF]/0xFFFFFF);
              out[i+ostart+1] = (byte)(sRGB8bitInt[in[i+istart+1]&0xFF]/0xFFFFFF);
              out[i+ostart+2] = (byte)(sRGB8bitInt[in[i+istart+2]&0xFF]/0xFFFFFF);
              if (comps>3 && input!=output){
                out[i+ostart+3] = in[i+istart+3];
              }
            }
          }break;
          case 2:{
            short[] in = (short[])input;
            for (int i=0;i<count;i+=comps) {
              // Dividing by 0x101 maps 16 bits to 8: 0xFFFF gives 255 and 0x8080 gives 128.
              out[i+ostart] = (byte)(sRGB8bitInt[(in[i+istart]&0xFFFF)/0x101]/0xFFFFFF);
              out[i+ostart+1] = (byte)(sRGB8bitInt[(in[i+istart+1]&0xFFFF)/0x101]/0xFFFFFF);
              out[i+ostart+2] = (byte)(sRGB8bitInt[(in[i+istart+2]&0xFFFF)/0x101]/0xFFFFFF);
              if (comps>3 && input!=output)
                out[i+ostart+3] = (byte)((in[i+istart+3]&0xFFFF)/0x101);
            }
          }break;
          case 3:{
            int[] in = (int[])input;
            // One int per pixel means packed 0xAARRGGBB input, with channels read at shifts 16, 8
            // and 0 and alpha from the top byte; otherwise each int is a scaled component divided
            // by 0xFFFFFF.
            if (in.length == out.length/comps)
              for (int i=0;i<count;i+=comps) {
                out[i+ostart] = (byte)(sRGB8bitInt[in[i/comps+istart]>>16&0xFF]/0xFFFFFF);
                out[i+ostart+1] = (byte)(sRGB8bitInt[in[i/comps+istart]>>8&0xFF]/0xFFFFFF);
                out[i+ostart+2] = (byte)(sRGB8bitInt[in[i/comps+istart]&0xFF]/0xFFFFFF);
                if (comps>3)
                  out[i+ostart+3] = (byte)((in[i/comps+istart]>>24)&0xFF);
              }
            else
              for (int i=0;i<count;i+=comps) {
                out[i+ostart] = (byte)(sRGB8bitInt[in[i+istart]/0xFFFFFF]/0xFFFFFF);
                out[i+ostart+1] = (byte)(sRGB8bitInt[in[i+istart+1]/0xFFFFFF]/0xFFFFFF);
                out[i+ostart+2] = (byte)(sRGB8bitInt[in[i+istart+2]/0xFFFFFF]/0xFFFFFF);
                if (comps>3 && input!=output)
                  out[i+ostart+3] = (byte)(in[i+istart+3]/0xFFFFFF);
              }
          }break;
          case 4:{//look up to table    
            float[] in = (float[])input;
            for (int i=0;i<count;i+=comps) {
              // Adding 0.5 rounds to the nearest index: 0.5*255+0.5 gives 128. Inputs outside 0..1
              // index outside the table.
              out[i+ostart] = (byte)(sRGB8bitInt[(int)(in[i+istart]*0xFF+0.5f)]/0xFFFFFF);
              out[i+ostart+1] = (byte)(sRGB8bitInt[(int)(in[i+istart+1]*0xFF+0.5f)]/0xFFFFFF);
              out[i+ostart+2] = (byte)(sRGB8bitInt[(int)(in[i+istart+2]*0xFF+0.5f)]/0xFFFFFF);
              if (comps>3 && input!=output)
                out[i+ostart+3] = (byte)(0xFF*(in[i+istart+3]));
            }
          }break;
          case 5:{  
            long[] in = (long[])input;
            if (in.length == out.length/comps)
              for (int i=0;i<count;i+=comps) {
                out[i+ostart] = (byte)(sRGB8bitInt[(int)((in[i/comps+istart]>>32&0xFFFF)/0xFF)]/0xFFFFFF);
                out[i+ostart+1] = (byte)(sRGB8bitInt[(int)((in[i/comps+istart]>>16&0xFFFF)/0xFF)]/0xFFFFFF);
                out[i+ostart+2] = (byte)(sRGB8bitInt[(int)((in[i/comps+istart]&0xFFFF)/0xFF)]/0xFFFFFF);
                if (comps>3)
                  out[i+ostart+3] = (byte)(((in[i/comps+istart]>>24)&0xFFFF)/0xFF);
              }
            else
              for (int i=0;i<count;i+=comps) {
                out[i+ostart] = (byte)(sRGB8bitInt[(int)(in[i+istart]/Long2Byte)]/0xFFFFFF);
                out[i+ostart+1] = (byte)(sRGB8bitInt[(int)(in[i+istart+1]/Long2Byte)]/0xFFFFFF);
                out[i+ostart+2] = (byte)(sRGB8bitInt[(int)(in[i+istart+2]/Long2Byte)]/0xFFFFFF);
                if (comps>3 && input!=output)
                  out[i+ostart+3] = (byte)(in[i+istart+3]/Long2Byte);
              }
          }break;
          case 6:{
            double[] in = (double[])input;
            for (int i=0;i<count;i+=comps) {
              // The double branch truncates without rounding, so 0.999 gives index 254.
              out[i+ostart] = (byte)(sRGB8bitInt[(int)(in[i+istart]*0xFF)]/0xFFFFFF);
              out[i+ostart+1] = (byte)(sRGB8bitInt[(int)(in[i+istart+1]*0xFF)]/0xFFFFFF);
              out[i+ostart+2] = (byte)(sRGB8bitInt[(int)(in[i+istart+2]*0xFF)]/0xFFFFFF);
              if (comps>3 && input!=output)
                out[i+ostart+3] = (byte)(0xFF*in[i+istart+3]);
            }
          }break;
        }
      }break;
      case 4:{
        float[] out = (float[])output;
        switch (inType) {
          case 1:{////convert from linearRGB
            byte[] in = (byte[])input;
            for (int i=0;i<count;i+=comps) {
              // The byte table holds 0..255, so dividing by 0xFF yields a float from 0 to 1.
              out[i+ostart] = sRGB8bitFloat[in[i+istart]&0xFF]/0xFF;
              out[i+ostart+1] = sRGB8bitFloat[in[i+istart+1]&0xFF]/0xFF;
              out[i+ostart+2] = sRGB8bitFloat[in[i+istart+2]&0xFF]/0xFF;
              if (comps>3)
                out[i+ostart+3] = (float)(in[i+istart+3]&0xFF)/0xFF;
            }
          }break;
          case 2:{    
            short[] in = (short[])input;
            for (int i=0;i<count;i+=comps) {
              // Short samples are unsigned 16-bit with full scale 0xFFFF; alpha is only rescaled,
              // not curved.
              out[i+ostart] = linearRGB2sRGB(in[i+istart]&0xFFFF,0xFFFF);
              out[i+ostart+1] = linearRGB2sRGB(in[i+istart+1]&0xFFFF,0xFFFF);
              out[i+ostart+2] = linearRGB2sRGB(in[i+istart+2]&0xFFFF,0xFFFF);
              if (comps>3)
                out[i+ostart+3] = (float)(in[i+istart+3]&0xFFFF)/0xFFFF;
            }
          }break;
          case 3:{  
            int[] in = (int[])input;
            for (int i=0;i<count;i+=comps) {
              // Int samples use the full unsigned 32-bit range as scale.
              out[i+ostart] = linearRGB2sRGB(in[i+istart],0xFFFFFFFF);
              out[i+ostart+1] = linearRGB2sRGB(in[i+istart+1],0xFFFFFFFF);
              out[i+ostart+2] = linearRGB2sRGB(in[i+istart+2],0xFFFFFFFF);
              if (comps>3)
                out[i+ostart+3] = (in[i+istart+3]&0xFFFFFFFFL)/(float)0xFFFFFFFFL;
            }
          }break;
          case 4:{    
            float[] in = (float[])input;
            for (int i=0;i<count;i+=comps) {
              out[i+ostart] = linearRGB2sRGB(in[i+istart]);
              out[i+ostart+1] = linearRGB2sRGB(in[i+istart+1]);
              out[i+ostart+2] = linearRGB2sRGB(in[i+istart+2]);
              if (comps>3)
                out[i+ostart+3] = in[i+istart+3];
            }
          }break;
          case 5:{  
            long[] in = (long[])input;
            for (int i=0;i<count;i+=comps) {
              // Long samples are taken as a fraction of Long.MAX_VALUE before the curve.
              out[i+ostart] = linearRGB2sRGB((float)(in[i+istart])/Long.MAX_VALUE);
              out[i+ostart+1] = linearRGB2sRGB((float)(in[i+istart+1])/Long.MAX_VALUE);
              out[i+ostart+2] = linearRGB2sRGB((float)(in[i+istart+2])/Long.MAX_VALUE);
              if (comps>3)
                out[i+ostart+3] = (float)(in[i+istart+3])/Long.MAX_VALUE;
            }
          }break;
          case 6:{
            double[] in = (double[])input;
            for (int i=0;i<count;i+=comps) {
              out[i+ostart] = linearRGB2sRGB((float)in[i+istart]);
              out[i+ostart+1] = linearRGB2sRGB((float)in[i+istart+1]);
              out[i+ostart+2] = linearRGB2sRGB((float)in[i+istart+2]);
              if (comps>3)
                out[i+ostart+3] = (float)(in[i+istart+3]);
            }
          }break;
        }
      }break;
    }
    
    // total is never changed here either, so the result is always 0.
    return total;
  }

  
  /**
   * Divides by scale in float arithmetic before converting. Both are taken as unsigned, so an int
   * sample's full scale is 0xFFFFFFFF.
   */
  protected float linearRGB2sRGB(int val,int scale) {
    // For example, val 0x8000 with scale 0xFFFF gives 32768/65535, about 0.50001.
    return linearRGB2sRGB((val&0xFFFFFFFFL)/(float)(scale&0xFFFFFFFFL));
  }

  protected float linearRGB2sRGB(float val) {
    // For val from 0 to 1, slot runs from 0 to 255. A negative val, or one at or above
    // 65536/65535, indexes outside the 256 rows.
    int slot = (int)(val*0xFFFF)/0x100;
    // The row may be null only the first time a slot is used; a computed row is then kept below.
    float[] array = sRGB16bitFloat[slot];
    if (array == null) {
      try { array = (float[])  PluginRegistry.invokeExportedMethod("preferences.getArray", new Object[]{"ColourTranslator", "sRG16bitFloat-v1", EMPTY_FLOAT_ARRAY}); } catch (Exception e) { Log.exception(e); }
      // A computed row holds sRGB values from 0 to 1, unlike the byte table's 0 to 255.
      if (array == null || array.length == 0) {
        array = new float[256];
        // Row slot covers the 16-bit positions slot*256 to slot*256+255. For example, slot 2
        // covers lookups (512..767)/65535.
        double base = slot*0x100;
        for (int i=0;i<256;i++) {
          double lookup = (base+i)/0xFFFF;
          if (lookup <=  0.00304)
            array[i] = (float)(lookup*12.92);
          else
            array[i] = (float)(1.055*Math.pow(lookup,1/2.4)-0.055);
        }
        // Only a computed row is stored in the cache; later lookups in the same slot reuse it
        // without further computation.
        sRGB16bitFloat[slot] = array;
      }
    }
    // The column is the 16-bit position modulo 256. For example, val=0.5 gives 32767 % 256 = 255,
    // in row 127.
    return array[((int)(val*0xFFFF))%0x100];
  }

}
