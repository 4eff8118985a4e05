/*
 * Checks the sRGB transfer curve in both directions on arrays of several element types. Integer
 * samples are read as unsigned and scaled to their full range. The last test checks how alpha and
 * colour are packed into int and long pixels.
 */
package nik777.aoi.rendering;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The sRGB curve both ways, three components a pixel. */
public class ColourTranslatorTest {

  static void assertBytes(int[] expected, byte[] actual) {
    // Allows one step of rounding; & 0xFF reads each byte as 0 to 255.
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
    // E.g. linear 0.5 gives 0.735, and as a byte 0.735 × 255 ≈ 187.4, within one of 188.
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
    // 127 and 128 map to neighbouring values 0.212 and 0.216, so byte 128 is read as 128 and not
    // as -128.
    assertArrayEquals(new float[] { 0, 0.0513f, 0.212f, 0.216f, 1.0f, 0.003f }, floats, 0.002f);
    assertBytes(new int[] { 0, 13, 54, 55, 255, 1 }, bytes);
  }

  @Test
  public void linearToSRGBFloatsTakesBytesShortsAndIntsAsUnsigned() throws Exception {
    float[] floats = new float[9];
    ColourTranslator translator = new ColourTranslator();
    translator.linearRGB2sRGB(new byte[] { 0, (byte) 128, (byte) 255 }, 3, 0, 3, floats, 0);
    translator.linearRGB2sRGB(new short[] { 0, (short) 32768, (short) 65535 }, 3, 0, 3, floats, 3);
    translator.linearRGB2sRGB(new int[] { 0, 0x80000000, 0xFFFFFFFF }, 3, 0, 3, floats, 6);
    // Each type is scaled by its own maximum: byte 128/255 gives 0.737, while short 32768/65535
    // and int 0x80000000 sit at about one half and give 0.735.
    assertArrayEquals(new float[] { 0, 0.737f, 1.0f, 0, 0.735f, 1.0f, 0, 0.735f, 1.0f }, floats, 0.002f);
  }

  @Test
  public void sRGBToLinearPacksAlphaRedGreenBlue() throws Exception {
    byte[] argb = { (byte) 255, (byte) 128, 0, (byte) 200 };
    int[] ints = new int[1];
    long[] longs = new long[1];
    ColourTranslator.sRGB2linearRGB(argb, 4, 0, 4, ints, 0);
    ColourTranslator.sRGB2linearRGB(argb, 4, 0, 4, longs, 0);
    // With four components the fourth byte, 200 = 0xC8, becomes alpha unchanged, followed by red
    // 255, green 128 as 0x37 and blue 0.
    assertEquals(0xC8FF3700, ints[0]);
    // Longs hold 16 bits a channel, e.g. alpha 200 becomes 0xC8C8; the mask drops green's low
    // byte, so only its high byte 0x37 is compared.
    assertEquals(0xC8C8FFFF37000000L, longs[0] & 0xFFFFFFFFFF00FFFFL);
    ColourTranslator.sRGB2linearRGB(new byte[] { (byte) 255, (byte) 128, 0 }, 3, 0, 3, ints, 0);
    // Three components give an opaque alpha of 0xFF.
    assertEquals(0xFFFF3700, ints[0]);
  }
}
