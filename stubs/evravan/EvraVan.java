/* Stand-in for the host program's main class (evravan). Not the real host: a short start that
   does the host's part for this plug-in and no more. */
package evravan;

import evravan.math.CoordinateSystem;
import evravan.math.Vec3;
import evravan.object.ObjectInfo;
import evravan.object.SceneCamera;
import evravan.object.Sphere;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Starts the host: loads a scene, loads and starts the plug-ins named in extensions.xml, and
 * opens a window on the scene.
 */
public class EvraVan
{
	public static String getVersion()
	{return "1.0";
	}

	/**
	 * With an argument, reads the scene from that file (the Scene stream format); without one,
	 * builds two cameras facing each other with a sphere between them.
	 */
	public static void main(String args[]) throws Exception
	{Scene scene;

		if (args.length > 0)
		{DataInputStream in= new DataInputStream(new FileInputStream(args[0]));
			scene= new Scene(in, true);
			in.close();
		}
		else
		{scene= new Scene();
			scene.addObject(new ObjectInfo(new SceneCamera(), new CoordinateSystem(new Vec3(0, 0, -10), Vec3.vz(), Vec3.vy()), "Camera 1"));
			scene.addObject(new ObjectInfo(new Sphere(1.0), new CoordinateSystem(new Vec3(), Vec3.vz(), Vec3.vy()), "Sphere 1"));
			scene.addObject(new ObjectInfo(new SceneCamera(), new CoordinateSystem(new Vec3(0, 0, 10), new Vec3(0, 0, -1), Vec3.vy()), "Camera 2"));
		}

		// The plug-in's manifest lists its plug-in classes as <plugin class="..."/>.
		InputStream manifest= EvraVan.class.getResourceAsStream("/extensions.xml");
		NodeList classes= DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(manifest).getElementsByTagName("plugin");
		for (int i= 0; i < classes.getLength(); i++)
		{String cls= ((Element) classes.item(i)).getAttribute("class");
			PluginRegistry.registerPlugin(Class.forName(cls).newInstance());
		}
		manifest.close();

		List plugins= PluginRegistry.getPlugins(Plugin.class);
		for (int i= 0; i < plugins.size(); i++)
			((Plugin) plugins.get(i)).processMessage(Plugin.APPLICATION_STARTING, new Object[0]);

		LayoutWindow window= new LayoutWindow(scene);
		window.pack();
		window.setVisible(true);
	}
}
