/* Stand-in for the host program's Scene (evravan). Not the real host. */
package evravan;

import evravan.math.CoordinateSystem;
import evravan.math.Vec3;
import evravan.object.Object3D;
import evravan.object.ObjectInfo;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * A named scene at a point in time, holding an ordered list of placed objects.
 */
public class Scene
{protected String name= "Untitled";
	protected double time;
	protected ArrayList objects= new ArrayList();

	public Scene()
	{
	}

	/**
	 * Reads a scene written by writeToStream. This stand-in has no partial form, so full is
	 * ignored and everything is read.
	 */
	public Scene(DataInputStream in, boolean full) throws IOException
	{name= in.readUTF();
		time= in.readDouble();

		int count= in.readInt();
		for (int i= 0; i < count; i++)
		{String objName= in.readUTF();
			CoordinateSystem coords= new CoordinateSystem(readVec(in), readVec(in), readVec(in));
			String cls= in.readUTF();
			Object3D obj;

			// Each object class reads its own settings through its DataInputStream constructor.
			try {obj= (Object3D) Class.forName(cls).getConstructor(new Class[] {DataInputStream.class}).newInstance(new Object[] {in});}
			catch (Exception ex) {throw new IOException("Scene: cannot read " + cls + ": " + ex);}

			objects.add(new ObjectInfo(obj, coords, objName));
		}
	}

	/**
	 * Writes the name, the time and every object with its name, coordinates and class.
	 */
	public void writeToStream(DataOutputStream out) throws IOException
	{out.writeUTF(name);
		out.writeDouble(time);
		out.writeInt(objects.size());

		for (int i= 0; i < objects.size(); i++)
		{ObjectInfo info= (ObjectInfo) objects.get(i);

			out.writeUTF(info.name);
			writeVec(out, info.coords.getOrigin());
			writeVec(out, info.coords.getZDirection());
			writeVec(out, info.coords.getUpDirection());
			out.writeUTF(info.object.getClass().getName());
			info.object.writeToStream(out);
		}
		out.flush();
	}

	protected static Vec3 readVec(DataInputStream in) throws IOException
	{return new Vec3(in.readDouble(), in.readDouble(), in.readDouble());
	}

	protected static void writeVec(DataOutputStream out, Vec3 v) throws IOException
	{out.writeDouble(v.x);
		out.writeDouble(v.y);
		out.writeDouble(v.z);
	}

	public String getName()
	{return name;
	}

	public void setName(String name)
	{this.name= name;
	}

	public double getTime()
	{return time;
	}

	public void setTime(double time)
	{this.time= time;
	}

	public int getNumObjects()
	{return objects.size();
	}

	public ObjectInfo getObject(int i)
	{return (ObjectInfo) objects.get(i);
	}

	public void addObject(ObjectInfo info)
	{objects.add(info);
	}
}
