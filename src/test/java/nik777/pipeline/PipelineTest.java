package nik777.pipeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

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

	static final int W=3, H=2;

	public ArrayList files=new ArrayList();
	public int ends=0;

	public void fileNew(String path) { files.add(path); }
	public void ended() { ends++; }

	Pipeline pipe=new Pipeline();
	PixelWriter writer;

	PixelEncoder encoder(String name)
	{
		writer=Frames.writer(pipe, W, H, new File(dir.getRoot(), name).getPath());
		pipe.addEventHandler("Pixel.Channel.Pixel", "Pixel.File.New", this, "fileNew");
		pipe.addEventHandler("Pixel.Channel.Pixel", "Pipeline.End", this, "ended");
		return new PixelEncoder();
	}

	/** Red is the pixel's x/W, green its y/H, blue the given value. */
	void frame(float blue) throws IOException
	{
		float rgb[][]=new float[W*H][];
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
		PixelEncoder encoder=encoder("blur.raw");
		pipe.add("Pixel.Channel.Pixel", new PixelAverager());
		pipe.add("Pixel.Channel.Pixel", new PixelEncoder()
			{
				public void begin() { counts[0]++; super.begin(); }
				public void end() { counts[1]++; super.end(); }
			});
		pipe.setParam("*", "Pixel.Subimages", 2);
		pipe.init();
		frame(0.2f);
		frame(0.6f);
		assertFrame(new File(dir.getRoot(), "blur.raw"), 0.4f);
		assertEquals(1, counts[0]);
		assertEquals(1, counts[1]);
		assertEquals(2, ends);
	}

	@Test
	public void pagedArrayKeepsValuesBeyondItsCache() throws IOException
	{
		PagedArray array=new PagedArray(4, 64, 4, dir.getRoot());
		for (int i=0; i<100; i++) array.putFloat(i, i*1.5f);
		array.put(100, new float[]{7f, 8f, 9f}, 1, 2);
		for (int i=0; i<100; i++) assertEquals(i*1.5f, array.getFloat(i), 0f);
		assertEquals(9f, array.getFloat(101), 0f);
		assertEquals(0f, array.getFloat(105), 0f);
		assertTrue(dir.getRoot().list().length>0);
	}

	@Test
	public void typeCodesAgreeForPrimitiveBoxedAndArrayForms()
	{
		assertEquals(4, Pipeline.getType(float.class));
		assertEquals(4, Pipeline.getType(Float.class));
		assertEquals(4, Pipeline.getType(float[].class));
		assertEquals(1, Pipeline.getType(new byte[0]));
		assertEquals(6, Pipeline.getType(new Double(1)));
		assertEquals(0, Pipeline.getType(String.class));
	}
}
