package nik777.rendering.pipeline;

/*
** PixelPipe.Java
**
** See Processor
**
*/

public interface PixelPipe
{
////////////////////////////////////////////////////////////////////////////////// 
//Attributes

   static final String TYPE     = "Pixel.Type";
   /**
    * Parameter keys are read by name through getIntParam and getLongParam on a channel, with
    * MASTER_CHANNEL holding image-wide settings.
    */
   static final String COL      = "Pixel.Column";
   static final String ROW      = "Pixel.Row";
   static final String WIDTH    = "Pixel.Width";
   static final String HEIGHT   = "Pixel.Height";
   static final String COMPS    = "Pixel.Components";
   static final String TOTAL    = "Pixel.Total";
   static final String TILE     = "Pixel.Tile";
   static final String SUBIMAGES= "Pixel.Subimages";
   static final String COMMENT  = "Pixel.Comment";
      
   static final String FILE_PATH  = "Pixel.File.Path";
	   
   static final String CACHE_DIR  = "Pixel.Cache.Dir";  //String
   static final String CACHE_SIZE = "Pixel.Cache.Size"; //Integer- defaults to 1MB (0x100000)
   
////////////////////////////////////////////////////////////////////////////////// 
//Events

   //Event to indicate that all pixels have been processed
   final static String COMPLETE_EVENT = "Pixel.Complete"; 
   
   //Pixel status
   final static String STATUS_EVENT = "Pixel.Status"; 
   
   final static String RESTART_EVENT = "Pixel.Restart"; 
   
   //For encoders, payload is the path of the new file
   final static String NEW_FILE_EVENT = "Pixel.File.New";
	   
////////////////////////////////////////////////////////////////////////////////// 
//Channels

   //Channel for param settings      
   static final String MASTER_CHANNEL = "Pixel.Channel.Master";
	  
   //Channel for overall status information
   static final String STATUS_CHANNEL = "Pixel.Channel.Status";
   
   //Channel for primary pixel info
   static final String PIXEL_CHANNEL = "Pixel.Channel.Pixel";

   static final String SQUARE_CHANNEL = "Pixel.Channel.Square";
   
   //Channel for diffuse shading
   static final String DIFFUSE_CHANNEL = "Pixel.Channel.Diffuse"; 

   //Channel for specular shading
   static final String SPECULAR_CHANNEL = "Pixel.Channel.Specular";

   //Channel for depth info for each pixel
   static final String DEPTH_CHANNEL = "Pixel.Channel.Depth";
	  
   //Channel for rays coming into each pixel
   static final String RAYS_CHANNEL = "Pixel.Channel.Rays";
	  
   //Channel for specific objects in the scene
   static final String OBJECT_CHANNEL = "Pixel.Channel.Object";
	  
   //Channel for error estimate
	static final String ERROR_CHANNEL = "Pixel.Channel.Error";
}
