/*
 * Runs small W×H frames through Frames, PixelWriter, a Pipeline and the real averager and encoder,
 * then reads the raw output back as big-endian numbers. Each test sets its processors on the
 * shared pipe field, or replaces it, and calls encoder to build the writer and register this
 * object's fileNew and ended as event handlers. After that it runs init and feeds frames. Further
 * tests cover the threading between write and pump, PagedArray spilling to disk, and Pipeline's
 * type codes.
 */
package nik777.pipeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

import evravan.raytracer.PixelInfo;

import nik777.aoi.rendering.pipeline.PixelAverager;
import nik777.aoi.rendering.pipeline.PixelEncoder;
import nik777.rendering.pipeline.PixelWriter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Renders small frames through PixelWriter, a Pipeline and the real processors, as the raytracer does.
 */
public class PipelineTest
{
	@Rule public TemporaryFolder dir=new TemporaryFolder();

	/**
	 * A 3×2 frame has 6 pixels, so a 4-float raw frame is 96 bytes.
	 */
	static final int W=3, H=2;

	public ArrayList files=new ArrayList();
	public int ends=0;

	/**
	 * These are called by name through addEventHandler. files records each announced path and ends
	 * counts Pipeline.End events.
	 */
	public void fileNew(String path) { files.add(path); }
	public void ended() { ends++; }

	Pipeline pipe=new Pipeline();
	PixelWriter writer;

	PixelEncoder encoder(String name)
	{
		// The writer is stored in a field because frame and lastPixel use it later. The handlers
		// are bound to the pixel channel of this same pipe.
		writer=Frames.writer(pipe, W, H, new File(dir.getRoot(), name).getPath());
		pipe.addEventHandler("Pixel.Channel.Pixel", "Pixel.File.New", this, "fileNew");
		pipe.addEventHandler("Pixel.Channel.Pixel", "Pipeline.End", this, "ended");
		return new PixelEncoder();
	}

	/** Red is the pixel's x/W, green its y/H, blue the given value. */
	void frame(float blue) throws IOException
	{
		float rgb[][]=new float[W*H][];
		// For example, pos 5 is x = 2, y = 1, so red = 2/3 and green = 1/2.
		for (int pos=0; pos<W*H; pos++) rgb[pos]=new float[]{(float) (pos%W)/W, (float) (pos/W)/H, blue};
		Frames.frame(writer, W, rgb);
	}

	static void assertFrame(File file, float blue) throws IOException
	{
		DataInputStream in=new DataInputStream(new FileInputStream(file));
		for (int pos=0; pos<W*H; pos++)
		{
			assertEquals((float) (pos%W)/W, in.readFloat(), 1e-6f);
			assertEquals((float) (pos/W)/H, in.readFloat(), 1e-6f);
			assertEquals(blue, in.readFloat(), 1e-6f);
			assertEquals(1f, in.readFloat(), 1e-6f);
		}
		// End of stream here proves the file holds no bytes beyond the W×H four-float pixels.
		assertEquals(-1, in.read());
		in.close();
	}

	@Test
	public void stillImageIsWrittenAndAnnounced() throws IOException
	{
		pipe.add("Pixel.Channel.Pixel", encoder("still.raw"));
		pipe.init();
		frame(0.5f);
		File file=new File(dir.getRoot(), "still.raw");
		assertFrame(file, 0.5f);
		assertEquals(file.getAbsolutePath(), files.get(0));
	}

	@Test
	public void movieFramesGoToNumberedFiles() throws IOException
	{
		// The name is a MessageFormat pattern filled with Pipeline.FirstFileIndex, so index 1
		// gives x-0001.raw. Setting the index before each frame sends frames 1 and 2, with blue
		// 0.25 and 0.5, to separate files.
		pipe.add("Pixel.Channel.Pixel", encoder("x-{0, number,0000}.raw"));
		pipe.init();
		for (int frame=1; frame<=2; frame++)
		{
			pipe.setParam("Pixel.Channel.Master", "Pipeline.FirstFileIndex", frame);
			frame(frame/4f);
		}
		assertFrame(new File(dir.getRoot(), "x-0001.raw"), 0.25f);
		assertFrame(new File(dir.getRoot(), "x-0002.raw"), 0.5f);
	}

	@Test
	public void motionBlurAveragesSubimagesIntoOneFile() throws IOException
	{
		final int counts[]=new int[2];
		// encoder is called here to build the writer and register the handlers; the processors are
		// added below.
		PixelEncoder encoder=encoder("blur.raw");
		pipe.add("Pixel.Channel.Pixel", new PixelAverager());
		pipe.add("Pixel.Channel.Pixel", new PixelEncoder()
			{
				public void begin() { counts[0]++; super.begin(); }
				public void end() { counts[1]++; super.end(); }
			});
		// With 2 subimages the two frames, with blue 0.2 and 0.6, are averaged to 0.4 in one file.
		// The encoder sees one begin and end, while Pipeline.End reaches the handler once per
		// subimage, so ends is 2.
		pipe.setParam("*", "Pixel.Subimages", 2);
		pipe.init();
		frame(0.2f);
		frame(0.6f);
		assertFrame(new File(dir.getRoot(), "blur.raw"), 0.4f);
		assertEquals(1, counts[0]);
		assertEquals(1, counts[1]);
		assertEquals(2, ends);
	}

	/** The raw file of a frame written through a pixel channel of that type and component count, from its last pixel on. */
	DataInputStream lastPixel(byte type, int comps) throws IOException
	{
		String name=type+"-"+comps+".raw";
		pipe=new Pipeline();
		pipe.add("Pixel.Channel.Pixel", encoder(name));
		writer.addBuffer("Pixel.Channel.Pixel", type, W, comps);
		pipe.init();
		frame(1f);
		DataInputStream in=new DataInputStream(new FileInputStream(new File(dir.getRoot(), name)));
		// This skips the first 5 pixels, each comps components of sizes[type] bytes, so the stream
		// starts at pixel (2,1).
		in.skipBytes((W*H-1)*comps*Pipeline.sizes[type]);
		return in;
	}

	@Test
	public void integerChannelsHoldUnsignedFullScaleComponents() throws IOException
	{
		// The last pixel has red 2/3, green 1/2, blue and alpha 1.
		float r=2/3f, g=0.5f;
		// With one int component the four channels are packed as alpha, red, green, blue bytes:
		// 0xFF, (int)(2/3 × 255) = 170, 127, 0xFF. The long form packs 16-bit channels the same
		// way.
		assertEquals(0xFF000000|(int) (r*255)<<16|(int) (g*255)<<8|0xFF, lastPixel((byte) 3, 1).readInt());
		assertEquals(0xFFFFL<<48|(long) (r*65535)<<32|(long) (g*65535)<<16|0xFFFF, lastPixel((byte) 5, 1).readLong());
		assertEquals((int) (r*65535), lastPixel((byte) 2, 4).readUnsignedShort());
		DataInputStream in=lastPixel((byte) 3, 3);
		assertEquals((int) (r*Integer.MAX_VALUE), in.readInt());
		assertEquals((int) (g*Integer.MAX_VALUE), in.readInt());
		assertEquals(Integer.MAX_VALUE, in.readInt());
	}

	@Test
	public void writeWaitsForAPumpOnAnotherThread() throws Exception
	{
		// pumping tells the main thread that the pump is inside process. go holds it there until
		// the second write has been started on its own thread.
		final CountDownLatch pumping=new CountDownLatch(1), go=new CountDownLatch(1);
		final Throwable failed[]=new Throwable[1];
		encoder("race.raw");
		pipe.add("Pixel.Channel.Pixel", new PixelEncoder()
			{
				public void process(int chan, long pos, Object data, int start, int count) throws IOException
				{
					pumping.countDown();
					try { go.await(); } catch(InterruptedException e) {}
					super.process(chan, pos, data, start, count);
				}
			});
		pipe.init();
		writer.begin();
		writer.write(0, 0, new PixelInfo());
		Thread pump=new Thread() { public void run() { writer.pump(); } };
		Thread write=new Thread()
			{
				public void run() { try { writer.write(1, 0, new PixelInfo()); } catch(Throwable e) { failed[0]=e; } }
			};
		pump.start();
		pumping.await();
		write.start();
		// This gives the concurrent write up to 300 ms while the pump is held, then releases the
		// pump. The test passes if that write finished without throwing.
		write.join(300);
		go.countDown();
		pump.join();
		write.join();
		assertEquals(null, failed[0]);
	}

	/** The raw file of two subimages averaged into the channel's type: pixel i of each is the one-component pixels[i]. */
	DataInputStream averaged(int type, Object... pixels) throws IOException
	{
		File file=new File(dir.getRoot(), type+".raw");
		pipe=new Pipeline();
		// One row of pixels.length pixels, each one component. Feeding the same pixels in both
		// subimages makes the average equal to their scaled value.
		pipe.setParam("Pixel.Channel.Master", "Pixel.Width", (long) pixels.length);
		pipe.setParam("Pixel.Channel.Master", "Pixel.Height", 1L);
		pipe.setParam("X", "Pixel.Type", type);
		pipe.setParam("X", "Pixel.Components", 1);
		pipe.setParam("X", "Pixel.File.Path", file.getPath());
		pipe.setParam("*", "Pixel.Subimages", 2);
		pipe.add("X", new PixelAverager());
		pipe.add("X", new PixelEncoder());
		pipe.init();
		for (int sub=0; sub<2; sub++)
		{
			pipe.begin();
			for (int i=0; i<pixels.length; i++) pipe.write("X", i, pixels[i], 0, 1);
			pipe.end();
		}
		return new DataInputStream(new FileInputStream(file));
	}

	@Test
	public void motionBlurScalesBytesAndIntsToFloatsAndFloatsToInts() throws IOException
	{
		DataInputStream in=averaged(4, new byte[]{(byte) 255}, new int[]{Integer.MAX_VALUE});
		assertEquals(1f, in.readFloat(), 1e-6f);
		assertEquals(1f, in.readFloat(), 1e-6f);
		in=averaged(6, new byte[]{(byte) 255}, new int[]{Integer.MAX_VALUE});
		assertEquals(1.0, in.readDouble(), 1e-9);
		assertEquals(1.0, in.readDouble(), 1e-9);
		in=averaged(3, new float[]{1f}, new double[]{0.5});
		assertEquals(Integer.MAX_VALUE-1, in.readInt());
		assertEquals(Integer.MAX_VALUE/2-1, in.readInt());
	}

	@Test
	public void pagedArrayKeepsValuesBeyondItsCache() throws IOException
	{
		// Writes 100 floats, then copies 8 and 9 from index 1 of the array into positions 100 and
		// 101. Reading them all back tests values held beyond the cache, and an unwritten position
		// 105 must read as 0.
		PagedArray array=new PagedArray(4, 64, 4, dir.getRoot());
		for (int i=0; i<100; i++) array.putFloat(i, i*1.5f);
		array.put(100, new float[]{7f, 8f, 9f}, 1, 2);
		for (int i=0; i<100; i++) assertEquals(i*1.5f, array.getFloat(i), 0f);
		assertEquals(9f, array.getFloat(101), 0f);
		assertEquals(0f, array.getFloat(105), 0f);
		// A file in the folder shows that pages went to disk.
		assertTrue(dir.getRoot().list().length>0);
	}

	@Test
	public void typeCodesAgreeForPrimitiveBoxedAndArrayForms()
	{
		// The same code is expected for a primitive class, its boxed class, its array class and
		// instances. A type with no code, such as String, gives 0.
		assertEquals(4, Pipeline.getType(float.class));
		assertEquals(4, Pipeline.getType(Float.class));
		assertEquals(4, Pipeline.getType(float[].class));
		assertEquals(1, Pipeline.getType(new byte[0]));
		assertEquals(6, Pipeline.getType(new Double(1)));
		assertEquals(0, Pipeline.getType(String.class));
	}
}
