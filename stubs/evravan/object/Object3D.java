/* Stand-in for the host program's Object3D (evravan.object). Not the real host. */
package evravan.object;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Something that can be placed in a scene. Each subclass also has a constructor taking a
 * DataInputStream, which reads back what writeToStream wrote.
 */
public abstract class Object3D
{
	/** Writes this object's own settings; the class name is written by the scene. */
	public abstract void writeToStream(DataOutputStream out) throws IOException;
}
