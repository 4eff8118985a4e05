/* Stand-in for the host program's CoordinateSystem (evravan.math). Not the real host. */
package evravan.math;

/**
 * The position and orientation of an object: an origin, a z direction and an up (y) direction.
 * The x direction is up x z, so the axes are right-handed.
 */
public class CoordinateSystem
{protected Vec3 origin, zDir, upDir;

	/**
	 * The up direction need not be at right angles to zDir: only its part at right angles is
	 * kept. Both directions are normalised.
	 */
	public CoordinateSystem(Vec3 origin, Vec3 zDir, Vec3 upDir)
	{this.origin= new Vec3(origin.x, origin.y, origin.z);
		setOrientation(zDir, upDir);
	}

	protected void setOrientation(Vec3 z, Vec3 up)
	{zDir= new Vec3(z.x, z.y, z.z);
		zDir.normalize();
		upDir= zDir.cross(up.cross(zDir));
		upDir.normalize();
	}

	public CoordinateSystem duplicate()
	{return new CoordinateSystem(origin, zDir, upDir);
	}

	public Vec3 getOrigin()
	{return origin;
	}

	public Vec3 getZDirection()
	{return zDir;
	}

	public Vec3 getUpDirection()
	{return upDir;
	}

	/**
	 * The matrix from local coordinates to world coordinates: its columns are the x, y and z
	 * directions, and its translation is the origin.
	 */
	public Mat4 fromLocal()
	{Vec3 xDir= upDir.cross(zDir);

		return new Mat4(new double[][] {
				{xDir.x, upDir.x, zDir.x, origin.x},
				{xDir.y, upDir.y, zDir.y, origin.y},
				{xDir.z, upDir.z, zDir.z, origin.z},
				{0.0,    0.0,     0.0,    1.0}});
	}

	/**
	 * Turns the axes by the given matrix; the origin stays where it is.
	 */
	public void transformAxes(Mat4 m)
	{Vec3 z= new Vec3(zDir.x, zDir.y, zDir.z);
		Vec3 up= new Vec3(upDir.x, upDir.y, upDir.z);

		m.transformDirection(z);
		m.transformDirection(up);
		setOrientation(z, up);
	}
}
