package nik777.aoi.rendering;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

/** The sRGB curve both ways, three components a pixel. */
public class ColourTranslatorTest {

  static void assertBytes(int[] expected, byte[] actual) {
    for (int i = 0; i < expected.length; i++)
      if (Math.abs(expected[i] - (actual[i] & 0xFF)) > 1)
        throw new AssertionError("sample " + i + ": expected " + expected[i] + " but was " + (actual[i] & 0xFF));
  }

  @Test
  public void linearToSRGB() throws Exception {
    float[] linear = { 0, 0.214f, 0.5f, 1.0f, 0.05f, 0.9f };
    float[] floats = new float[6];
    byte[] bytes = new byte[6];
    new ColourTranslator().linearRGB2sRGB(linear, 3, 0, 6, floats, 0);
    new ColourTranslator().linearRGB2sRGB(linear, 3, 0, 6, bytes, 0);
    assertArrayEquals(new float[] { 0, 0.5f, 0.735f, 1.0f, 0.248f, 0.955f }, floats, 0.002f);
    assertBytes(new int[] { 0, 127, 188, 255, 63, 243 }, bytes);
  }

  @Test
  public void sRGBToLinearTakesBytesAsUnsigned() throws Exception {
    byte[] srgb = { 0, 64, 127, (byte) 128, (byte) 255, 10 };
    float[] floats = new float[6];
    byte[] bytes = new byte[6];
    ColourTranslator.sRGB2linearRGB(srgb, 3, 0, 6, floats, 0);
    ColourTranslator.sRGB2linearRGB(srgb, 3, 0, 6, bytes, 0);
    assertArrayEquals(new float[] { 0, 0.0513f, 0.212f, 0.216f, 1.0f, 0.003f }, floats, 0.002f);
    assertBytes(new int[] { 0, 13, 54, 55, 255, 1 }, bytes);
  }
}
