package nik777.pipeline;

import evravan.raytracer.PixelInfo;

import java.io.IOException;

import nik777.rendering.pipeline.PixelWriter;

/**
 * Feeds images into a Pipeline through PixelWriter, the way AdvancedRaytracer does.
 */
public class Frames
{
	/** A writer of width x height pixels, 4 float components each, on the pixel channel, whose file is path. */
	public static PixelWriter writer(Pipeline pipe, int width, int height, String path)
	{
		PixelWriter writer=new PixelWriter(pipe, Thread.currentThread());
		pipe.setParam("Pixel.Channel.Master", "Pixel.Column", 0L);
		pipe.setParam("Pixel.Channel.Master", "Pixel.Row", 0L);
		pipe.setParam("Pixel.Channel.Master", "Pixel.Width", (long) width);
		pipe.setParam("Pixel.Channel.Master", "Pixel.Height", (long) height);
		// The buffer has type 4 (float), room for one row of width pixels and 4 components each.
		// frame() completes it row by row.
		writer.addBuffer("Pixel.Channel.Pixel", (byte) 4, width, 4);
		pipe.setParam("Pixel.Channel.Pixel", "Pixel.File.Path", path);
		return writer;
	}

	/** Writes one frame; rgb holds each pixel's red, green and blue, row by row. */
	public static void frame(PixelWriter writer, int width, float rgb[][]) throws IOException
	{
		writer.begin();
		// There are rgb.length / width rows, so a last row that is only partly filled is dropped.
		for (int y=0; y<rgb.length/width; y++)
		{
			for (int x=0; x<width; x++)
			{
				PixelInfo pix=new PixelInfo();
				pix.red=rgb[x+y*width][0]; pix.green=rgb[x+y*width][1]; pix.blue=rgb[x+y*width][2]; pix.raysSent=1;
				writer.write(x, y, pix);
			}
			// Pixel.Row is set to the row just written before complete() hands it on.
			writer.pipe().setParam("Pixel.Channel.Master", "Pixel.Row", y);
			writer.complete();
		}
		writer.end();
	}
}
