package nik777.aoi.rendering.pipeline;

import java.io.IOException;

import nik777.pipeline.SeekableOutput;

/**
 * Writes a Radiance RGBE file: a text header, then 4 bytes per pixel (red, green and blue with a
 * shared exponent), uncompressed and in scanline order. An alpha component is dropped.
 */
public class HDREncoder extends PixelEncoder {

	public String type() {
		return "hdr";
	}


	public void begin() {
		super.begin();

		// One byte times 4 components gives the 4-byte stored pixel.
		dataType = 1;
		dataComps = 4;

		// With width 3 and height 2 the last header line is "-Y 2 +X 3", rows from the top.
		byte header[] = ("#?RADIANCE\n" + "FORMAT=32-bit_rle_rgbe\n" + "\n" + "-Y " + height + " +X " +
						 width + "\n").getBytes();

		// Pixel data starts right after the header.
		dataStart = header.length;

		try {
			out.write(header, 0, header.length);
		} catch(IOException e) {
			System.out.println("HDREncoder.begin: " + e);
		}
	}


	/**
	 * Takes float samples. A pixel whose largest component is below 1e-32 is stored as 4 zeros.
	 */
	public int encode(SeekableOutput target, Object data, int start, int count) throws IOException {
		float farray[] = (float[])data;

		// Steps one pixel of comps values, and only the first three are read.
		for(int i = start; i < start + count; i += comps) {
			float r = farray[i], g = farray[i + 1], b = farray[i + 2];
			float v = Math.max(r, Math.max(g, b));

			if(v < 1e-32F) {
				// writeInt(0) writes the 4 zero bytes of the stored pixel.
				target.writeInt(0);
			} else {
				// v is m * 2^e with m in [0.5, 1), so each component times 256 / 2^e is below 256.
				int e = Math.getExponent(v) + 1;
				float scale = Math.scalb(256.0F, -e);

				target.writeByte((int)(r * scale));
				target.writeByte((int)(g * scale));
				target.writeByte((int)(b * scale));
				// For v = 1.0, e is 1 and scale is 128, so a red of 1.0 stores 128 and the
				// exponent byte is 129.
				target.writeByte(e + 128);
			}
		}

		return count;
	}
}
