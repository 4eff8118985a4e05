/*
 * Writes pixel data arriving on the data channel into a seekable output, converting each component
 * to the configured storage type when needed. begin() reads the image shape and target type
 * through configure(), opens a file output if open() supplied none, sets its index and starts it.
 * process() then seeks to the pixel's byte offset and calls encode(), and end() flushes and
 * closes. The fields set by configure() are shared by all three steps, so begin() must run before
 * process().
 */
package nik777.aoi.rendering.pipeline;

import java.io.File;
import java.io.IOException;
import java.net.URI;

import nik777.pipeline.Pipeline;
import nik777.pipeline.SeekableFile;
import nik777.pipeline.SeekableOutput;

/**
 * This is the base class for processors that encode pixel data to output files
 */
public class PixelEncoder extends PixelProcessor
{
	/**
	 * Output target: either supplied through open() before begin(), or created by begin() from the
	 * file path parameter.
	 */
	protected SeekableOutput out;
	protected byte dataType;
	/**
	 * dataStart is a byte offset added before every pixel; dataSize is bytes per pixel, computed
	 * in process() while it is still zero or negative.
	 */
	protected int width=0, height=0, comps=0, dataComps=0, dataStart=0, dataSize=0;
	
	public PixelEncoder()
	{
	}
	 
	/**
	 * Extension appended to the default file name built in begin().
	 */
	public String type()
	{
		return "raw";
	}
	
	public void open(SeekableOutput out)
	{
		this.out=out;
	}
	
	public void begin()
	{
		// configure() runs first so width, comps and dataType are set before the output is opened
		// or any data arrives.
		configure();
		System.out.println("PixelEncoder: width="+width+"; height="+height+"; comps="+comps+"; dataComps="+dataComps+"; dataType="+dataType);
	
		// A file output is built only when open() supplied none.
		if (out==null)
		{
			String fname=getStringParam(FILE_PATH);
			if (fname==null || fname.length()==0)
			{
				// With no path parameter, the name is placed in the user's home directory from
				// this processor's channel name, a numeric pattern and the type() extension; e.g.
				// a channel named X with type raw gives X{0, number,0000}.raw there.
				String chan=parent.channel(channel);			
				fname=System.getProperty("user.home")+File.separator+chan+"{0, number,0000}."+type();
			}
				out=new SeekableFile(2048);
				out.open(fname);
		}
		// The first file index comes from the master channel; the cast that follows requires out
		// to be a SeekableFile even when it was passed to open().
		int index=parent.getIntParam(MASTER_CHANNEL, "Pipeline.FirstFileIndex");
		((SeekableFile)out).setIndex(index);
		out.begin("ScalableCache.NEW");
		URI uri=out.getURI();
		// NEW_FILE_EVENT carrying the path is posted only when the output reports a URI.
		if (uri!=null)
		{
			postEvent(NEW_FILE_EVENT, uri.getPath());
			System.out.println("Encoder: uri="+uri.toString());
		}
	}
	
	public void end()
	{
		// Flushes before closing so buffered bytes reach the output; an IOException from either
		// call is printed and not rethrown, and if flush throws, close is not reached.
		System.out.println("PixelEncoder.end: size="+out.length());
		try
		{
			out.flush();
			out.close();
		}
		catch(IOException e)
		{
			System.out.println("PixelEncoder.end: "+e);
		}
	}
	
	/**
	 * pos counts pixels, not bytes. dataSize is fixed on the first call as the Pipeline.sizes
	 * entry for dataType times dataComps; e.g. a 4-byte size with dataComps 3 gives 12, so pos 10
	 * seeks to dataStart+120. A count of zero still seeks and calls encode().
	 */
	public void process(int chan, long pos, Object data, int start, int count) throws IOException
	{
		if (match(chan,DATA) && count>=0)
		{
			if (dataSize<=0) dataSize=Pipeline.sizes[dataType]*dataComps;
			// pos is a long, so the offset is computed in long arithmetic.
			long filepos=dataStart+pos*dataSize;
			out.setPos(filepos);
			encode(out,data,start,count);
		}
	}
	
	/**
	 * Returns count in every case, including when a source or target type code has no case and
	 * nothing is written.
	 */
	public int encode(SeekableOutput target, Object data, int start, int count) throws IOException
	{		
		int type=Pipeline.getType(data);		
		// A raw copy happens only when both the element type and the component count already
		// match; otherwise each element is converted one at a time.
		if (type==dataType && comps==dataComps)
		{
			target.write(data,start,count);
		}
		else
		{
			int iarray[]=null;
			long larray[]=null;
			float farray[]=null;
			double darray[]=null;
			byte barray[]=null;
			short sarray[]=null;
			int i,j;
			
			// type codes: 1=byte, 2=short, 3=int, 4=float, 5=long, 6=double
			switch(type)
			{
				// Each conversion loop steps i by comps to the next pixel and writes that pixel's
				// first dataComps components from start+i. configure() makes dataComps equal to
				// comps, so a subclass that lowers dataComps drops the trailing components of each
				// pixel.
				case 1:
				barray=(byte[])data;
				
				switch(dataType)
				{
					case 1:
					
					for (i=0; i<count; i+=comps)
					{
						for (j=0; j<dataComps; j++) out.writeByte(barray[i+start+j]);
					}
					break;

					case 2:
					
					for (i=0; i<count; i+=comps)
					{
						for (j=0; j<dataComps; j++) out.writeShort(barray[i+start+j]);
					}
					break;

					case 3:
					
					for (i=0; i<count; i+=comps)
					{
						for (j=0; j<dataComps; j++) out.writeInt(barray[i+start+j]);
					}
					break;

					case 4:
					
					for (i=0; i<count; i+=comps)
					{
						// Byte to float divides by 255, so 255 maps to 1.0; Java bytes are signed,
						// so the byte is masked to read a stored 0xFF as 255.
						for (j=0; j<dataComps; j++) out.writeFloat((barray[i+start+j]&0xFF)/255.0F);
					}
					break;

					case 5:
					
					for (i=0; i<count; i+=comps)
					{
						for (j=0; j<dataComps; j++) out.writeLong(barray[i+start+j]);
					}
					break;

					case 6:
					
					for (i=0; i<count; i+=comps)
					{
						// Byte to double uses the same 0..255 to 0..1 scale as byte to float.
						for (j=0; j<dataComps; j++) out.writeDouble((barray[i+start+j]&0xFF)/255.0);
					}
					break;
				}
				break;
				
				case 2:

				sarray=(short[])data;
				switch(dataType)
				{
					case 1:
					
					for (i=0; i<count; i+=comps)
					{
						for (j=0; j<dataComps; j++) out.writeByte((byte)sarray[i+start+j]);
					}
					break;

					case 2:
					
					for (i=0; i<count; i+=comps)
					{
						for (j=0; j<dataComps; j++) out.writeShort(sarray[i+start+j]);
					}
					break;

					case 3:
					
					for (i=0; i<count; i+=comps)
					{
						for (j=0; j<dataComps; j++) out.writeInt(sarray[i+start+j]);
					}
					break;

					case 4:
					
					for (i=0; i<count; i+=comps)
					{
						// Short to float divides by 65535; shorts are signed, so they are masked
						// to read values above 32767 as unsigned.
						for (j=0; j<dataComps; j++) out.writeFloat((sarray[i+start+j]&0xFFFF)/65535.0F);
					}
					break;

					case 5:
					
					for (i=0; i<count; i+=comps)
					{
						for (j=0; j<dataComps; j++) out.writeLong(sarray[i+start+j]);
					}
					break;

					case 6:
					
					for (i=0; i<count; i+=comps)
					{
						for (j=0; j<dataComps; j++) out.writeDouble((sarray[i+start+j]&0xFFFF)/65535.0);
					}
					break;
				}
				break;
									
				case 3:

				iarray=(int[])data;
				switch(dataType)
				{
					case 1:
					
					for (i=0; i<count; i+=comps)
					{
						for (j=0; j<dataComps; j++) out.writeByte(iarray[i+start+j]);
					}
					break;

					case 2:
					
					for (i=0; i<count; i+=comps)
					{
						for (j=0; j<dataComps; j++) out.writeShort(iarray[i+start+j]);
					}
					break;

					case 3:
					
					for (i=0; i<count; i+=comps)
					{
						for (j=0; j<dataComps; j++) out.writeInt(iarray[i+start+j]);
					}
					break;

					case 4:
					
					for (i=0; i<count; i+=comps)
					{
						// Int to float divides by Integer.MAX_VALUE, so Integer.MAX_VALUE becomes
						// 1.0 and 0 stays 0.
						for (j=0; j<dataComps; j++) out.writeFloat(iarray[i+start+j]/(float)Integer.MAX_VALUE);
					}
					break;

					case 5:
					
					for (i=0; i<count; i+=comps)
					{
						for (j=0; j<dataComps; j++) out.writeLong(iarray[i+start+j]);
					}
					break;

					case 6:
					
					for (i=0; i<count; i+=comps)
					{
						for (j=0; j<dataComps; j++) out.writeDouble(iarray[i+start+j]/(double)Integer.MAX_VALUE);
					}
					break;
				}
				break;
				
				
				case 4:

				farray=(float[])data;
				switch(dataType)
				{
					case 1:
					
					for (i=0; i<count; i+=comps)
					{
						// Float to the integer types multiplies by the full scale and truncates;
						// e.g. 0.5 to byte gives (int)127.5 = 127.
						for (j=0; j<dataComps; j++) out.writeByte((int)(farray[i+start+j]*255.0F));
					}
					break;

					case 2:
					
					for (i=0; i<count; i+=comps)
					{
						for (j=0; j<dataComps; j++) out.writeShort((short)(farray[i+start+j]*65535.0F));
					}
					break;

					case 3:
					
					for (i=0; i<count; i+=comps)
					{
						for (j=0; j<dataComps; j++) out.writeInt((int)(farray[i+start+j]*Integer.MAX_VALUE));
					}
					break;

					case 4:
					
					for (i=0; i<count; i+=comps)
					{
						for (j=0; j<dataComps; j++) out.writeFloat(farray[i+start+j]);
					}
					break;

					case 5:
					
					for (i=0; i<count; i+=comps)
					{
						// Float to long scales by Long.MAX_VALUE, matching the long-to-float
						// division further down.
						for (j=0; j<dataComps; j++) out.writeLong((long)(farray[i+start+j]*Long.MAX_VALUE));
					}
					break;

					case 6:
					
					for (i=0; i<count; i+=comps)
					{
						for (j=0; j<dataComps; j++) out.writeDouble(farray[i+start+j]);
					}
					break;
				}
				break;

				case 5:
				larray=(long[])data;

				switch(dataType)
				{
					case 1:
					
					for (i=0; i<count; i+=comps)
					{
						// Long to the narrower integer types is a plain narrowing cast with no
						// scaling.
						for (j=0; j<dataComps; j++) out.writeByte((int)larray[i+start+j]);
					}
					break;

					case 2:
					
					for (i=0; i<count; i+=comps)
					{
						for (j=0; j<dataComps; j++) out.writeShort((int)larray[i+start+j]);
					}
					break;

					case 3:
					
					for (i=0; i<count; i+=comps)
					{
						for (j=0; j<dataComps; j++) out.writeInt((int)larray[i+start+j]);
					}
					break;

					case 4:
					
					for (i=0; i<count; i+=comps)
					{
						for (j=0; j<dataComps; j++) out.writeFloat(larray[i+start+j]/(float)Long.MAX_VALUE);
					}
					break;

					case 5:
					
					for (i=0; i<count; i+=comps)
					{
						for (j=0; j<dataComps; j++) out.writeLong(larray[i+start+j]);
					}
					break;

					case 6:
					
					for (i=0; i<count; i+=comps)
					{
						for (j=0; j<dataComps; j++) out.writeDouble(larray[i+start+j]/(double)Long.MAX_VALUE);
					}
					break;
				}
				break;
				
				case 6:
				darray=(double[])data;

				switch(dataType)
				{
					case 1:
					
					for (i=0; i<count; i+=comps)
					{
						// Double converts like float: it is multiplied by 255, 65535 or the
						// integer maximum and truncated, so 1.0 gives 255 for byte.
						for (j=0; j<dataComps; j++) out.writeByte((byte)(darray[i+start+j]*255.0));
					}
					break;

					case 2:
					
					for (i=0; i<count; i+=comps)
					{
						for (j=0; j<dataComps; j++) out.writeShort((short)(darray[i+start+j]*65535.0));
					}
					break;

					case 3:
					
					for (i=0; i<count; i+=comps)
					{
						for (j=0; j<dataComps; j++) out.writeInt((int)(darray[i+start+j]*Integer.MAX_VALUE));
					}
					break;

					case 4:
					
					for (i=0; i<count; i+=comps)
					{
						for (j=0; j<dataComps; j++) out.writeFloat((float)darray[i+start+j]);
					}
					break;

					case 5:
					
					for (i=0; i<count; i+=comps)
					{
						for (j=0; j<dataComps; j++) out.writeLong((long)(darray[i+start+j]*Long.MAX_VALUE));
					}
					break;

					case 6:
					
					for (i=0; i<count; i+=comps)
					{
						for (j=0; j<dataComps; j++) out.writeDouble(darray[i+start+j]);
					}
					break;
				}
				break;
			}
		}
		return count;
	}
	
	/**
	 * Width and height come from the master channel, and the component count and storage type from
	 * this processor's own parameters. dataComps starts equal to comps, so the raw copy path is
	 * taken whenever the incoming array type matches dataType.
	 */
	protected void configure()
	{
		width=parent.getIntParam(MASTER_CHANNEL, WIDTH);
		height=parent.getIntParam(MASTER_CHANNEL, HEIGHT);
		comps=getIntParam(COMPS);		
		dataType=getByteParam(TYPE);
		dataComps=comps;
	}
}
