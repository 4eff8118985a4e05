/* Stand-in for the host program's ObjectInfo (evravan.object). Not the real host. */
package evravan.object;

import evravan.math.CoordinateSystem;

/**
 * An object as placed in a scene: the object, where it sits, and its name.
 */
public class ObjectInfo
{public Object3D object;
	public CoordinateSystem coords;
	public String name;

	public ObjectInfo(Object3D object, CoordinateSystem coords, String name)
	{this.object= object;
		this.coords= coords;
		this.name= name;
	}
}
