/* Stand-in for one of the host program's ordinary objects (evravan.object). Not the real host. */
package evravan.object;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A sphere about the origin of its coordinate system.
 */
public class Sphere extends Object3D
{protected double radius;

	public Sphere(double radius)
	{this.radius= radius;
	}

	public Sphere(DataInputStream in) throws IOException
	{radius= in.readDouble();
	}

	public void writeToStream(DataOutputStream out) throws IOException
	{out.writeDouble(radius);
	}
}
