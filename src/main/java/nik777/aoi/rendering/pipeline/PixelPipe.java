package nik777.aoi.rendering.pipeline;

/**
 * Basic parameters for image pixel data pipes
 */
 public interface PixelPipe
{
	/**
	 * Numeric type code as used by Pipeline: 1 byte, 2 short, 3 int, 4 float, 5 long, 6 double.
	 */
	public static final String TYPE="Pixel.Type";  //Java data type descriptor
	public static final String COL="Pixel.Column";  //current image column index
	public static final String ROW="Pixel.Row";  //current image row index
	public static final String WIDTH="Pixel.Width"; //width of image
	public static final String HEIGHT="Pixel.Height"; //height of image
	/**
	 * PixelEncoder uses this both as the input stride and the output component count.
	 */
	public static final String COMPS="Pixel.Components"; //number of components/channels per pixel
	public static final String TOTAL="Pixel.Total"; //total number of pixels in image
	public static final String TILE="Pixel.Tile"; //width and height of rendered tile
	public static final String SUBIMAGES="Pixel.Subimages"; //number of subimages in file
	public static final String COMMENT="Pixel.Comment"; //comment in image file
	public static final String FILE_PATH="Pixel.File.Path"; //image file path
	public static final String CACHE_DIR="Pixel.Cache.Dir"; //cache directory
	public static final String CACHE_SIZE="Pixel.Cache.Size"; //cache size
	/**
	 * Parameter keys are plain strings, so the casing here must match the key used wherever it is
	 * set.
	 */
	public static final String INPUT_COLOUR_SPACE="Pixel.Input.COlourSpace"; //input colour space
	public static final String OUTPUT_COLOUR_SPACE="Pixel.Output.ColourSpace"; //output colour space
	
	public static final String COMPLETE_EVENT="Pixel.Complete"; //render complete event
	public static final String STATUS_EVENT="Pixel.Status"; //render status
	public static final String RESTART_EVENT="Pixel.Restart"; //restart render
	public static final String NEW_FILE_EVENT="Pixel.File.New"; //new file created 
	
	/**
	 * Image size and position are read from this channel rather than the processor's own.
	 */
	public static final String MASTER_CHANNEL="Pixel.Channel.Master";
	public static final String STATUS_CHANNEL="Pixel.Channel.Status";
	public static final String PIXEL_CHANNEL="Pixel.Channel.Pixel";
	public static final String SQUARE_CHANNEL="Pixel.Channel.Square";
	public static final String DIFFUSE_CHANNEL="Pixel.Channel.Diffuse";
	public static final String SPECULAR_CHANNEL="Pixel.Channel.Specular";
	public static final String DEPTH_CHANNEL="Pixel.Channel.Depth";
	public static final String RAYS_CHANNEL="Pixel.Channel.Rays";
	public static final String OBJECT_CHANNEL="Pixel.Channel.Object";	
	public static final String ERROR_CHANNEL="Pixel.Channel.Error";
		
}
