/*
 * Draws pixel data from the pipeline onto an ImageCanvas, scaling each component type to the
 * 0..255 range the canvas draws. begin() reads the view rectangle and pixel format. process() maps
 * a linear position to x,y and draws either whole array runs or single scalar components. end()
 * tells the canvas the image is complete.
 */
package nik777.aoi.rendering.pipeline;

import java.io.IOException;

import nik777.pipeline.Pipeline;
import nik777.pipeline.image.ImageCanvas;

/**
 * This class takes Pixel data from the pipeline and sends it to the ImageCanvas viewer class.
 */
public class PixelViewer extends PixelProcessor
{
	protected int type,comps;
	protected long col,row,area,width,height;
	protected ImageCanvas canvas;

	/**
	 * Red, green and blue are collected by add() from scalar data until a pixel can be drawn.
	 */
	protected int pixa,pixr,pixg,pixb;
	protected static final long ltoi=0x100000002L;

	public PixelViewer(int width, int height, int pixel[])
	{
		canvas=new ImageCanvas(width,height,pixel);
	}

	public PixelViewer(ImageCanvas canvas)
	{
		this.canvas=canvas;
	}


	public void begin()
	{

		System.out.println("PixelViewer.begin");
		
		col=parent.getLongParam(MASTER_CHANNEL, COL);
		row=parent.getLongParam(MASTER_CHANNEL, ROW);
		width=parent.getLongParam(MASTER_CHANNEL, WIDTH);
		height=parent.getLongParam(MASTER_CHANNEL, HEIGHT);
		// area is the pixel count that process() uses to wrap positions.
		area=width*height;
		type=getIntParam(TYPE);
		comps=getIntParam(COMPS);

		// setView runs while holding the canvas lock.
		synchronized(canvas)
		{
			canvas.setView((int)col,(int)row,(int)width,(int)height);
		}
	}


	public void end()
	{
		System.out.println("PixelViewer.end");
		canvas.complete();
	}

	public void process(int chan, long pos, Object data, int start, int count) throws IOException
	{
		if (match(chan,DATA) && count>0)
		{
			// A negative pos takes the TOTAL parameter instead.
			if (pos<0) pos=getLongParam(TOTAL);
			// Positions at or past the image area wrap around, so a position equal to area gives
			// the first pixel.
			if (pos>=area) pos%=area;
			// Converts the linear position to row-major coordinates: width 100 with pos 250 gives
			// x 50, y 2. Array runs are drawn from x along row y, one pixel per comps elements.
			int x=(int)(pos%width),y=(int)(pos/width);
			Class dataType=data.getClass();

			// type codes: 1=byte, 2=short, 3=int, 4=float, 5=long, 6=double
			if (!dataType.isArray())
			{
				Number val=(Number)data;
				switch (Pipeline.getType(dataType))
				{
					case 1:
					add(x,y,start,val.byteValue());
					break;
					
					case 2:
					add(x,y,start,val.shortValue());
					break;

					case 3:
					add(x,y,start,val.intValue());
					break;

					case 4:
					add(x,y,start,(int)(val.floatValue()*255.0F));
					break;

					case 5:
					add(x,y,start,(int)(val.longValue()/ltoi));
					break;

					case 6:
					add(x,y,start,(int)(val.doubleValue()*255.0));
					break;
				}
			}
			else
			{
				switch(Pipeline.getType(data.getClass()))
				{
					case 1:
					byte barray[]=(byte[])data;
				 	for (int i=0; i<count; i+=comps)
					{
						// With three or fewer comps, alpha defaults to 0xFF and only the first
						// three elements of each pixel are read.
						canvas.draw(x+i/comps,y,comps>3 ? barray[i+start+3] : 0xFF,barray[i+start],barray[i+start+1],barray[i+start+2]);
					}
					break;
					
					case 2:
					short sarray[]=(short[])data;
				 	for (int i=0; i<count; i+=comps)
					{
						canvas.draw(x+i/comps,y,comps>3 ? sarray[i+start+3] : 0xFF,sarray[i+start],sarray[i+start+1],sarray[i+start+2]);
					}
					break;

					case 3:
					int iarray[]=(int[])data;
				 	for (int i=0; i<count; i+=comps)
					{
						// A single int component is passed to the canvas as one value rather than
						// split into channels.
						if (comps==1) canvas.draw(x+i,y,iarray[i+start]);
						else canvas.draw(x+i/comps,y,comps>3 ? iarray[i+start+3] : 0xFF,iarray[i+start],iarray[i+start+1],iarray[i+start+2]);
					}
					break;

					case 4:
					float farray[]=(float[])data;
					
				 	for (int i=0; i<count; i+=comps)
					{
						canvas.draw(x+i/comps,y,(int)(comps>3 ? farray[i+start+3]*255.0F : 255.0F),(int)(farray[i+start]*255.0F),(int)(farray[i+start+1]*255.0F),(int)(farray[i+start+2]*255.0F));
					}
					break;

					case 5:
					long larray[]=(long[])data;
					long lval;    
				 	for (int i=0; i<count; i+=comps)
					{
						int a,r,g,b;
						if (comps==1)
						{
							// one long holds 16 bits each of a, r, g, b
							lval=larray[i+start];
							a=(int)((lval>>48)&0xFFFF);
							r=(int)((lval>>32)&0xFFFF);
							g=(int)((lval>>16)&0xFFFF);
							b=(int)(lval&0xFFFF);
						}
						else 
						{
							r=(int)(larray[i+start]/ltoi);
							g=(int)(larray[i+start+1]/ltoi);
							b=(int)(larray[i+start+2]/ltoi);
							a=(int)((comps>3 ? larray[i+start+3] : Long.MAX_VALUE)/ltoi);
						}
						canvas.draw(x+i/comps,y,a,r,g,b);
					}
					break;

					case 6:
					double darray[]=(double[])data;
				 	for (int i=0; i<count; i+=comps)
					{
						// Float and double components are scaled by 255, so 1.0 draws as 255.
						canvas.draw(x+i/comps,y,(int)((comps>3 ? darray[i+start+3] : 1.0)*255.0),(int)(darray[i+start]*255.0),(int)(darray[i+start+1]*255.0),(int)(darray[i+start+2]*255.0));
					}
					break;
				}

			}
		}
	}

	/**
	 * Clamps val to 0..255 (e.g. 300 becomes 255, -5 becomes 0), then stores it by channel index.
	 * Index 2 draws the pixel when there is no alpha; index 3 draws with val as alpha, using the
	 * red, green and blue stored earlier.
	 */
	protected void add(int x, int y, int index, int val)
	{
		if (val<0) val=0;
		if (val>0xFF) val=0xFF;

		switch(index)
		{
			case 0: pixr=val; break;
			case 1: pixg=val; break;
			case 2: pixb=val;
						if (comps<=3) canvas.draw(x,y,0xFF,pixr,pixg,pixb);
						break;
			case 3:	canvas.draw(x,y,val,pixr,pixg,pixb);
					break;
		}
	}
}
