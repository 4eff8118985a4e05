package nik777.aoi.rendering.pipeline;

import java.io.IOException;

import nik777.pipeline.SeekableOutput;

/**
 * Writes TIFFEncoder's header and layout with 16 bits per sample: the float samples of 0..1 are
 * stored as unsigned shorts of 0..65535.
 */
public class TIFF16Encoder extends TIFFEncoder {

	/**
	 * TIFFEncoder.begin sets one byte per sample just before it writes the IFD, so the sample size
	 * is switched to a short here, ahead of the IFD entries and the bits-per-sample shorts.
	 */
	protected void writeIFD(SeekableOutput out, int offset, int nextIFD) throws IOException {
		dataType = 2;
		// compSize 2 makes each bits-per-sample value 16 and doubles the strip byte count:
		// 100x100x3 samples give 60000 bytes.
		compSize = 2;

		super.writeIFD(out, offset, nextIFD);
	}
}
