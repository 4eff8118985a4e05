/* Stand-in for the host program's SceneCamera (evravan.object). Not the real host. */
package evravan.object;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A camera placed in the scene. It looks along the z direction of its coordinate system.
 */
public class SceneCamera extends Object3D
{protected double fov= 30.0;
	protected double depthOfField= 2.0;
	protected double focalDist= 10.0;

	public SceneCamera()
	{
	}

	public SceneCamera(DataInputStream in) throws IOException
	{fov= in.readDouble();
		depthOfField= in.readDouble();
		focalDist= in.readDouble();
	}

	public void writeToStream(DataOutputStream out) throws IOException
	{out.writeDouble(fov);
		out.writeDouble(depthOfField);
		out.writeDouble(focalDist);
	}

	/** The vertical field of view, in degrees. */
	public double getFieldOfView()
	{return fov;
	}

	public void setFieldOfView(double fov)
	{this.fov= fov;
	}

	public double getDepthOfField()
	{return depthOfField;
	}

	public void setDepthOfField(double dof)
	{depthOfField= dof;
	}

	public double getFocalDistance()
	{return focalDist;
	}

	public void setFocalDistance(double dist)
	{focalDist= dist;
	}
}
