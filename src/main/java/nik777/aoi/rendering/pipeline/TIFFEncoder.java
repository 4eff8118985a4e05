/*
 * Writes the leading part of an uncompressed, single-strip TIFF image: a fixed 8-byte header, one
 * image file directory (IFD), then the out-of-line values the directory points to. begin forces
 * one byte per sample and picks the photometric interpretation from the component count. It then
 * writes the header, the directory, the per-sample bit counts and the NUL-terminated description,
 * in that order. writeIFD computes every offset assuming exactly this sequence, and sets dataStart
 * to where pixel data must follow, so these writes cannot be reordered.
 */
package nik777.aoi.rendering.pipeline;

import java.io.IOException;

import nik777.pipeline.SeekableOutput;

public class TIFFEncoder extends PixelEncoder {
	static final int IMAGE_START = 0x300;
	static final int MAP_SIZE = 0x300;
	static final int SCALE_DATA_SIZE = 16;
	public static final int NEW_SUBFILE_TYPE = 254;
	public static final int IMAGE_WIDTH = 256;
	public static final int IMAGE_LENGTH = 257;
	public static final int BITS_PER_SAMPLE = 258;
	public static final int COMPRESSION = 259;
	public static final int PHOTO_INTERP = 262;
	public static final int IMAGE_DESCRIPTION = 270;
	public static final int STRIP_OFFSETS = 273;
	public static final int SAMPLES_PER_PIXEL = 277;
	public static final int ROWS_PER_STRIP = 278;
	public static final int STRIP_BYTE_COUNT = 279;
	public static final int X_RESOLUTION = 282;
	public static final int Y_RESOLUTION = 283;
	public static final int PLANAR_CONFIGURATION = 284;
	public static final int RESOLUTION_UNIT = 296;
	public static final int SOFTWARE = 305;
	public static final int DATE_TIME = 306;
	public static final int COLOR_MAP = 320;
	public static final int EXTRA_SAMPLES = 338;
	public static final int SAMPLE_FORMAT = 339;
	static final int UNSIGNED = 1;
	static final int SIGNED = 2;
	static final int FLOATING_POINT = 3;
	static final int COMPRESS_NONE = 1;
	static final int COMPRESS_DEFLATE = 8;
	static final int BYTE = 1;
	static final int ASCII = 2;
	static final int SHORT = 3;
	static final int LONG = 4;
	static final int FLOAT = 11;
	static final int DOUBLE = 12;
	protected int bitsPerSample;
	protected int photoInterp;
	protected int nEntries;
	protected int ifdSize;
	protected int imageSize;
	protected int scaleSize = 0;
	protected int compSize;
	protected static final byte header[] = { 77, 77, 0, 42, 0, 0, 0, 8 };
	protected byte description[];


	public String type() {
		return "tiff";
	}


	public void begin() {
		super.begin();

		// With one byte per sample, compSize feeds both the bits-per-sample values (compSize * 8 =
		// 8) and the strip byte count.
		dataType = 1;
		dataComps = comps;
		compSize = 1;

		System.out.println("TIFF: dataType=" + dataType + "; dataComps=" + dataComps);

		String descr = getStringParam("Pixel.Comment");

		if(descr == null || descr.length() == 0) {
			descr = "Created by EvraVan v2.5";
		}

		// The trailing NUL is counted in the IFD's ASCII entry, so a 10-character comment occupies
		// 11 bytes.
		description = (descr + '\000').getBytes();

		// One or two samples (with alpha) are grayscale, BlackIsZero; three or more are RGB.
		photoInterp = dataComps > 2 ? 2 : 1;

		try {
			out.write(header, 0, header.length);

			// header.length (8) is the directory's offset, and nextIFD 0 makes it the only
			// directory.
			writeIFD(out, header.length, 0);

			// These shorts are written for every component count, because writeIFD reserves
			// dataComps * 2 bytes here even when the values fit inline.
			for(int i = 0; i < dataComps; ++i) {
				out.writeShort(compSize * 8);
			}

			out.write(description, 0, description.length);
		} catch(IOException e) {
			System.out.println("TIFFEncoder.begin: " + e);
		}
	}


	/**
	 * Each entry takes 12 bytes: tag and type as shorts, count as an int, then a 4-byte value
	 * field. A lone BYTE or SHORT is left-justified in that field, e.g. width 640 as SHORT becomes
	 * 640 << 16 = 0x02800000.
	 */
	protected void writeEntry(SeekableOutput out, int tag, int fieldType, int count, int value)
						throws IOException {
		out.writeShort(tag);
		out.writeShort(fieldType);
		out.writeInt(count);

		if(count == 1 && fieldType == BYTE) {
			value <<= 24;
		}

		if(count == 1 && fieldType == SHORT) {
			value <<= 16;
		}

		out.writeInt(value);
	}


	protected void writeIFD(SeekableOutput out, int offset, int nextIFD) throws IOException {
		// There are 11 base entries, plus EXTRA_SAMPLES for 2 or 4+ components. The size is a
		// 2-byte count, 12 bytes per entry and a 4-byte next offset, so RGB gives 2 + 132 + 4 =
		// 138 and out-of-line data starts at 8 + 138 = 146.
		int nEntries = 11 + (dataComps == 2 || dataComps > 3 ? 1 : 0),
			ifdSize = 2 + nEntries * 12 + 4, doffs = offset + ifdSize;

		System.out.println("TIFF: width=" + width + "; height=" + height + "; dataComps=" +
						   dataComps +
						   "; nEntries=" + nEntries + "; ifdSize=" + ifdSize + "; bytes=" + width *
						   height *
						   dataComps * compSize);

		// Skips the bit-count shorts, the description and scaleSize, e.g. 146 + 6 + 11 + 0 = 163
		// for RGB with an 11-byte description.
		dataStart = doffs + dataComps * 2 + description.length + scaleSize;

		out.writeShort(nEntries);
		writeEntry(out, NEW_SUBFILE_TYPE, LONG, 1, 0);
		writeEntry(out, IMAGE_WIDTH, SHORT, 1, width);
		writeEntry(out, IMAGE_LENGTH, SHORT, 1, height);
		// With more than two components the value is an offset to the per-sample shorts written
		// right after the IFD; one or two shorts fit in the value itself, left-justified.
		writeEntry(out, BITS_PER_SAMPLE, SHORT, dataComps,
				   dataComps > 2 ? doffs : compSize * 8 * 0x10001);
		// doffs now points just past the bit-count shorts, where begin writes the description.
		doffs += dataComps * 2;
		writeEntry(out, COMPRESSION, SHORT, 1, COMPRESS_NONE);
		writeEntry(out, PHOTO_INTERP, SHORT, 1, photoInterp);
		writeEntry(out, IMAGE_DESCRIPTION, ASCII, description.length, doffs);
		doffs += description.length;
		writeEntry(out, STRIP_OFFSETS, LONG, 1, dataStart);
		writeEntry(out, SAMPLES_PER_PIXEL, SHORT, 1, comps);
		// The whole image is one strip, so rows per strip equals the height.
		writeEntry(out, ROWS_PER_STRIP, SHORT, 1, height);
		writeEntry(out, STRIP_BYTE_COUNT, LONG, 1, width * height * dataComps * compSize);

		if(dataComps == 2 || dataComps > 3) {
			// A component after the gray or the RGB ones is declared as associated alpha.
			writeEntry(out, EXTRA_SAMPLES, SHORT, 1, 1);
		}

		// Terminates the directory with the offset of the next IFD.
		out.writeInt(nextIFD);
	}
}
