/*
 * Collects rendered pixels into typed per-channel arrays and hands them to a Pipeline in batches.
 * addBuffer registers an array for a channel number and records its element type and component
 * count as channel params. write converts a PixelInfo into whichever named channels exist, storing
 * it at a buffer slot. pump, called from complete, writes every channel's filled slots to the
 * pipe, updates the running pixel total and posts a completion event. When y >= 0 each pixel takes
 * the next free slot and its linear position goes into posvec, so pump writes scattered positions.
 * When y is negative, x itself is the slot and pump writes one row at the master channel's column
 * and row. posnext is shared between write and pump and guarded by this object's lock.
 */
package nik777.rendering.pipeline;

import evravan.raytracer.PixelInfo;

import java.io.IOException;

import nik777.pipeline.Pipeline;

/**
 * This class formats PixelInfo objects into pixel chunks, and passes the resulting data onto
 * a pipeline for processing.
 */

public class PixelWriter extends Pipeline.AutonomousPump implements PixelPipe {
	/**
	 * Indexed by pipe channel number; slots with no registered buffer stay null.
	 */
	protected Object buffer[];
	/**
	 * Pipeline type code per channel, parallel to buffer; the buffer methods use it to choose the
	 * array cast.
	 */
	protected int type[] = null;
	/**
	 * Linear positions of the buffered pixels, in slot order.
	 */
	protected long posvec[];
	/**
	 * Next free slot; it is -1 while pump is flushing.
	 */
	protected int posnext = 0;
	/**
	 * Largest count passed to addBuffer, used as the capacity of posvec.
	 */
	protected int bufflen = 0;


	public PixelWriter(Pipeline pipe, Thread worker) {
		super(pipe, worker);
	}


	/**
	 * Allocates count * comps elements so each pixel gets comps consecutive entries, e.g. 640
	 * pixels of 4 floats give 2560.
	 */
	public void addBuffer(String channel, byte type, int count, int comps) {
		pipe.setParam(channel, "Pixel.Components", comps);

		if(count > bufflen) {
			bufflen = count;
		}

		// type codes: 1=byte, 2=short, 3=int, 4=float, 5=long, 6=double
		switch(type) {
		case 1:
			addBuffer(channel, new byte[count * comps]);
			break;

		case 2:
			addBuffer(channel, new short[count * comps]);
			break;

		case 3:
			addBuffer(channel, new int[count * comps]);
			break;

		case 4:
			addBuffer(channel, new float[count * comps]);
			break;

		case 5:
			addBuffer(channel, new long[count * comps]);
			break;

		case 6:
			addBuffer(channel, new double[count * comps]);
			break;

		default:
			throw new RuntimeException("Invalid data type: " + type);
		}
	}


	public void addBuffer(String channel, Object buff) {
		int chan = pipe.getChannel(channel);


		// Arrays grow to chan + 8, leaving room for later channels, and the existing entries are
		// copied over.
		if(buffer == null) {
			buffer = new Object[chan + 8];
			type = new int[chan + 8];
		} else if(chan >= buffer.length) {
			Object oldBuffer[] = buffer;

			buffer = new Object[chan + 8];
			System.arraycopy(oldBuffer, 0, buffer, 0, oldBuffer.length);

			int oldType[] = type;

			type = new int[chan + 8];
			System.arraycopy(oldType, 0, type, 0, oldType.length);
		}

		buffer[chan] = buff;


		// The code comes from the array's element class, so arrays passed straight to this
		// overload also get a type.
		type[chan] = Pipeline.getType(buff.getClass().getComponentType());

		pipe.setParam(channel, "Pixel.Type", type[chan]);
	}


	public void begin() {
		pipe.begin();

		pipe.setParam("*", "Pixel.Total", 0);
	}


	public void end() {
		pipe.end();
	}


	public void complete() throws IOException {
		pump();
	}


	public void abort() {
		pipe.abort();
	}


	public void write(int x, int y, PixelInfo pix) throws IOException {
		if(y >= 0) {
			synchronized(this) {
				if(posnext < 0) {
					System.out.println(
						"**Warning: posnext=" + posnext + "; " + "x,y=" + x + ", " + y);
				}

				// For example, x = 5, y = 2 and width 640 give position 1285.
				long pos = x + y * pipe.getLongParam("Pixel.Channel.Master", "Pixel.Width");

				// posvec is reallocated only when a batch starts, so positions already recorded in
				// the current batch are kept.
				if(posnext == 0 && (posvec == null || posvec.length < bufflen)) {
					posvec = new long[bufflen];
				}

				// x becomes the buffer index; the actual position is kept in posvec
				x = posnext++;
				posvec[x] = pos;
			}
		}


		int chan = pipe.findChannel("Pixel.Channel.Pixel");

		if(chan >= 0) {
			// Color sums are divided by raysSent to average them; alpha is one minus the average
			// transparency.
			float ninv = 1.0F / pix.raysSent;

			buffer(
				chan, x, pix.red * ninv, pix.green * ninv, pix.blue * ninv,
				1.0F - pix.transparency * ninv);
		}


		chan = pipe.findChannel("Pixel.Channel.Square");

		if(chan >= 0) {
			buffer(chan, x, pix.redSquare, pix.greenSquare, pix.blueSquare, 1.0F);
		}


		chan = pipe.findChannel("Pixel.Channel.Depth");

		if(chan >= 0) {
			buffer(chan, x, pix.depth);
		}


		chan = pipe.findChannel("Pixel.Channel.Rays");

		if(chan >= 0) {
			buffer(chan, x, pix.raysSent);
		}


		chan = pipe.findChannel("Pixel.Channel.Object");

		if(chan >= 0) {
			// The object's hash code is stored, narrowed to the channel's element type.
			buffer(chan, x, pix.object.hashCode());
		}
	}


	public void write(int x, int y, PixelInfo pix[], int start, int count) throws IOException {
		// Pixel start + i goes to column x + i of the same row.
		for(int i = 0; i < count; ++i) {
			write(i + x, y, pix[i + start]);
		}
	}


	public synchronized void pump() {
		int poslen = posnext;
		long pos;

		// Marks a flush in progress; a write arriving now prints a warning.
		posnext = -1;


		long col = pipe.getLongParam("Pixel.Channel.Master", "Pixel.Column"),
			 row = pipe.getLongParam("Pixel.Channel.Master", "Pixel.Row");
		int width = pipe.getIntParam("Pixel.Channel.Master", "Pixel.Width");

		pos = col + row * width;

		long total = pipe.getLongParam("Pixel.Channel.Master", "Pixel.Total");
		// Scattered mode adds the number of buffered pixels; row mode adds a full row width.
		total += poslen > 0 ? poslen : width;
		pipe.setParam("Pixel.Channel.Master", "Pixel.Total", total);

		// Channels with no name or a non-positive component count are skipped. An IOException on
		// one channel is printed, and the remaining channels are still written.
		for(int chan = 0; chan < buffer.length; ++chan) {
			String channel = pipe.channel(chan);

			if(channel != null) {
				int comps = pipe.getIntParam(channel, "Pixel.Components");

				if(comps > 0) {
					try {
						if(poslen > 0) {
							// posvec supplies the positions of the poslen pixels whose values fill
							// poslen * comps entries.
							pipe.write(channel, posvec, 0, comps, buffer[chan], 0, poslen * comps);
						} else {
							pipe.write(channel, pos, buffer[chan], 0, width * comps);
						}
					} catch(IOException e) {
						System.out.println("PixelWriter.pump: " + e);
					}
				}
			}
		}

		// Reopens slot 0 for the next batch.
		posnext = 0;

		pipe.postEvent("*", "Pixel.Complete", null);
	}


	/**
	 * Stores one value at element index n, without scaling by comps. A type code outside 1..6
	 * stores nothing, and a channel out of range throws.
	 */
	protected void buffer(int chan, int n, long val) {
		if(chan >= 0 && chan < buffer.length) {
			switch(type[chan]) {
			case 1:
				((byte[])buffer[chan])[n] = (byte)val;
				break;

			case 2:
				((short[])buffer[chan])[n] = (short)val;
				break;

			case 3:
				((int[])buffer[chan])[n] = (int)val;
				break;

			case 4:
				((float[])buffer[chan])[n] = val;
				break;

			case 5:
				((long[])buffer[chan])[n] = val;
				break;

			case 6:
				((double[])buffer[chan])[n] = val;
				break;
			}

			return;
		}

		throw new RuntimeException("Invalid channel: " + chan);
	}


	protected void buffer(int chan, int n, double val) {
		if(chan >= 0 && chan < buffer.length) {
			switch(type[chan]) {
			case 1:
				((byte[])buffer[chan])[n] = (byte)val;
				break;

			case 2:
				((short[])buffer[chan])[n] = (short)val;
				break;

			case 3:
				((int[])buffer[chan])[n] = (int)val;
				break;

			case 4:
				((float[])buffer[chan])[n] = (float)val;
				break;

			case 5:
				((long[])buffer[chan])[n] = (long)val;
				break;

			case 6:
				((double[])buffer[chan])[n] = val;
				break;
			}

			return;
		}

		throw new RuntimeException("Invalid channel: " + chan);
	}


	/**
	 * Clamps each value to [0, 1], then scales by 255 for bytes and 65535 for shorts; floats and
	 * doubles are stored as is. n is multiplied by comps, and alpha is written only when comps >
	 * 3.
	 */
	protected void buffer(int chan, int n, float r, float g, float b, float a) {
		if(chan >= 0 && chan < buffer.length) {
			String channel = pipe.channel(chan);

			if(channel == null) {
				throw new RuntimeException("Invalid channel: " + chan);
			}

			if(r < 0.0F) {
				r = 0.0F;
			}

			if(g < 0.0F) {
				g = 0.0F;
			}

			if(b < 0.0F) {
				b = 0.0F;
			}

			if(a < 0.0F) {
				a = 0.0F;
			}

			if(r > 1.0F) {
				r = 1.0F;
			}

			if(g > 1.0F) {
				g = 1.0F;
			}

			if(b > 1.0F) {
				b = 1.0F;
			}

			if(a > 1.0F) {
				a = 1.0F;
			}

			int comps = pipe.getIntParam(channel, "Pixel.Components");

			n *= comps;

			switch(type[chan]) {
			case 1:
				byte barray[] = (byte[])buffer[chan];
				barray[n] = (byte)(r * 255F);
				barray[n + 1] = (byte)(g * 255F);
				barray[n + 2] = (byte)(b * 255F);

				if(comps > 3) {
					barray[n + 3] = (byte)(a * 255F);
				}

				return;

			case 2:
				short sarray[] = (short[])buffer[chan];
				// Short arrays hold 0..65535, stored as unsigned 16-bit values.
				sarray[n] = (short)(r * 65535F);
				sarray[n + 1] = (short)(g * 65535F);
				sarray[n + 2] = (short)(b * 65535F);

				if(comps > 3) {
					sarray[n + 3] = (short)(a * 65535F);
				}

				return;

			case 3:
				int iarray[] = (int[])buffer[chan];

				if(comps == 1) {
					// With one component an int packs ARGB as 8-bit fields; r=1, g=0.5, b=0, a=1
					// gives 0xFFFF7F00.
					iarray[n] = ((int)(a * 255F) << 24) + ((int)(r * 255F) << 16) +
								((int)(g * 255F) << 8) + (int)(b * 255F);
				} else {
					// Otherwise each component is scaled to the full positive int range.
					iarray[n] = (int)(r * Integer.MAX_VALUE);
					iarray[n + 1] = (int)(g * Integer.MAX_VALUE);
					iarray[n + 2] = (int)(b * Integer.MAX_VALUE);

					if(comps > 3) {
						iarray[n + 3] = (int)(a * Integer.MAX_VALUE);
					}
				}

				return;

			case 4:
				float farray[] = (float[])buffer[chan];
				farray[n] = r;
				farray[n + 1] = g;
				farray[n + 2] = b;

				if(comps > 3) {
					farray[n + 3] = a;
				}

				return;

			case 5:
				long larray[] = (long[])buffer[chan];

				if(comps == 1) {
					// With one component a long packs four 16-bit fields, alpha highest.
					larray[n] = ((long)(a * 65535F) << 48) + ((long)(r * 65535F) << 32) +
								((long)(g * 65535F) << 16) + (long)(b * 65535F);
				} else {
					larray[n] = (long)(r * Long.MAX_VALUE);
					larray[n + 1] = (long)(g * Long.MAX_VALUE);
					larray[n + 2] = (long)(b * Long.MAX_VALUE);

					if(comps > 3) {
						larray[n + 3] = (long)(a * Long.MAX_VALUE);
					}
				}

				return;

			case 6:
				double darray[] = (double[])buffer[chan];
				darray[n] = r;
				darray[n + 1] = g;
				darray[n + 2] = b;

				if(comps > 3) {
					darray[n + 3] = a;
				}

				return;
			}

			return;
		}

		throw new RuntimeException("Invalid channel: " + chan);
	}
}
