/*
 * Checks that each image encoder writes the same pixels back in its own file format, by reading
 * the files through ImageIO, DataInputStream or raw bytes. The helper render drives a whole frame
 * the way the raytracer does: PixelWriter, then a Pipeline channel, then the encoder. The helper
 * encode skips the writer and writes single pixels straight into a Pipeline channel named X. Both
 * helpers follow the same order: set the parameters, add the processor, init, then write, and they
 * return the file so a test can read it back.
 */
package nik777.aoi.rendering.pipeline;

import static org.junit.Assert.assertEquals;

import java.awt.image.Raster;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;

import nik777.pipeline.Frames;
import nik777.pipeline.Pipeline;
import nik777.pipeline.Processor;
import nik777.rendering.pipeline.PixelWriter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** Writes a 2x2 image through PixelWriter and a Pipeline to TIFF16Encoder and HDREncoder, and reads it back. */
public class EncoderTest {

  /** Red, green, blue of the pixels (0,0), (1,0), (0,1), (1,1). */
  static final float COLOURS[][] = { {1F, 0F, 0.5F}, {0F, 0F, 0F}, {0.25F, 0.75F, 1F}, {0.2F, 0.4F, 0.6F} };

  /**
   * JUnit gives each test a fresh folder and deletes it afterwards, so tests that reuse a file
   * name such as image.tif do not clash.
   */
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** Renders COLOURS with 4 components (opaque) the way the raytracer feeds the pipeline. */
  File render(PixelEncoder encoder, String name) throws Exception {
    // A new Pipeline per call keeps encoders apart. The encoder is added after Frames.writer has
    // set the channel's size, type and path, and init runs before the frame is fed.
    Pipeline pipeline = new Pipeline();
    File file = new File(tmp.getRoot(), name);
    PixelWriter writer = Frames.writer(pipeline, 2, 2, file.getPath());
    pipeline.add("Pixel.Channel.Pixel", encoder);
    pipeline.init();
    Frames.frame(writer, 2, COLOURS);
    return file;
  }

  /** Encodes pixels[i] as pixel i, of comps components, of a 2-pixel-wide image whose channel has the given type. */
  File encode(Processor encoder, String name, int type, int comps, Object... pixels) throws Exception {
    Pipeline pipeline = new Pipeline();
    File file = new File(tmp.getRoot(), name);
    pipeline.setParam("Pixel.Channel.Master", "Pixel.Width", 2L);
    // The height is the number of pixels halved and rounded up for a 2-pixel width: 3 pixels give
    // (3+1)/2 = 2 rows, 2 pixels give 1 row.
    pipeline.setParam("Pixel.Channel.Master", "Pixel.Height", (long) (pixels.length + 1) / 2);
    pipeline.setParam("X", "Pixel.Type", type);
    pipeline.setParam("X", "Pixel.Components", comps);
    pipeline.setParam("X", "Pixel.File.Path", file.getPath());
    pipeline.add("X", encoder);
    pipeline.init();
    pipeline.begin();
    // Each pixel i is written at position i, starting at index 0 of its own array and using comps
    // values. The arrays can be of different element types within one frame.
    for (int i = 0; i < pixels.length; i++) pipeline.write("X", i, pixels[i], 0, comps);
    pipeline.end();
    return file;
  }

  @Test
  public void rawScalesUnsignedIntegerSamplesToAndFromFloats() throws Exception {
    // Two encoder classes with the same simple name, one from each package, must both map unsigned
    // full scale to 1.0: byte 255, short 65535 and int MAX_VALUE.
    Processor encoders[] = { new PixelEncoder(), new nik777.rendering.pipeline.PixelEncoder() };
    for (int e = 0; e < 2; e++) {
      File floats = encode(encoders[e], e + ".raw", 4, 1, new byte[] {(byte) 255}, new short[] {(short) 65535},
                           new int[] {Integer.MAX_VALUE});
      DataInputStream in = new DataInputStream(new FileInputStream(floats));
      for (int i = 0; i < 3; i++) assertEquals(1F, in.readFloat(), 1e-6F);
      in.close();
    }
    // The reverse direction goes from floats to an int channel: 1.0 becomes Integer.MAX_VALUE and
    // 0.5 becomes MAX_VALUE/2.
    DataInputStream in = new DataInputStream(new FileInputStream(
      encode(new PixelEncoder(), "int.raw", 3, 1, new float[] {1F}, new double[] {0.5})));
    assertEquals(Integer.MAX_VALUE, in.readInt());
    assertEquals(Integer.MAX_VALUE / 2, in.readInt());
    in.close();
  }

  @Test
  public void tiffOfOneComponentIsGrayscale() throws Exception {
    ImageReader reader = ImageIO.getImageReadersByFormatName("tiff").next();
    reader.setInput(ImageIO.createImageInputStream(
      encode(new TIFFEncoder(), "gray.tif", 4, 1, new float[] {1F}, new float[] {0.5F})));
    Raster raster = reader.read(0).getRaster();
    assertEquals(1, raster.getNumBands());
    // The expected 127 for 0.5 agrees with 0.5 × 255 = 127.5 truncated.
    assertEquals(127, raster.getSample(1, 0, 0));
    Node tree = reader.getImageMetadata(0).getAsTree("javax_imageio_1.0");
    assertEquals("GRAY", ((Element) ((Element) tree).getElementsByTagName("ColorSpaceType").item(0)).getAttribute("name"));
  }

  @Test
  public void tiff16HoldsUnsigned16BitSamples() throws Exception {
    Raster raster = ImageIO.read(render(new TIFF16Encoder(), "image.tif")).getRaster();

    // Each float times 65535, truncated; 1.0 must give 65535, not a negative short.
    int expected[][] = { {65535, 0, 32767}, {0, 0, 0}, {16383, 49151, 65535},
                         {(int)(0.2F * 65535F), (int)(0.4F * 65535F), (int)(0.6F * 65535F)} };
    // The fourth band is alpha, and the frames fed through PixelWriter make it full scale.
    assertEquals(4, raster.getNumBands());
    for (int i = 0; i < 4; i++) {
      for (int b = 0; b < 3; b++) assertEquals(expected[i][b], raster.getSample(i % 2, i / 2, b));
      assertEquals(65535, raster.getSample(i % 2, i / 2, 3));
    }
  }

  @Test
  public void hdrHoldsRgbePixels() throws Exception {
    byte data[] = Files.readAllBytes(render(new HDREncoder(), "image.hdr").toPath());

    // The header is 11 + 23 + 1 + 10 = 45 ASCII bytes, followed by exactly 4 bytes per pixel with
    // no run-length compression, so the file must be 61 bytes.
    String header = "#?RADIANCE\nFORMAT=32-bit_rle_rgbe\n\n-Y 2 +X 2\n";
    assertEquals(header, new String(data, 0, header.length(), "US-ASCII"));
    assertEquals(header.length() + 4 * 4, data.length);
    for (int i = 0; i < 4; i++) {
      int p = header.length() + 4 * i, e = data[p + 3] & 0xFF;
      // RGBE keeps a shared exponent byte e, and a channel equals mantissa × 2^(e−128)/256, which
      // is mantissa × 2^(e−136). For example, red 1.0 can be 128 × 2^(129−136). An exponent of 0
      // stands for black, like pixel (1,0). The 1/128 tolerance is one mantissa step at e = 129.
      double f = e == 0 ? 0 : Math.scalb(1.0, e - 136);
      for (int b = 0; b < 3; b++) assertEquals(COLOURS[i][b], (data[p + b] & 0xFF) * f, 1.0 / 128);
    }
  }
}
