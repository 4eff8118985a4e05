/* Stand-in for the host program's Vec3 (evravan.math). Not the real host. */
package evravan.math;

/**
 * A vector or point in three dimensions.
 */
public class Vec3
{public double x, y, z;

	public Vec3()
	{
	}

	public Vec3(double x, double y, double z)
	{this.x= x;
		this.y= y;
		this.z= z;
	}

	/** The unit vector along x. */
	public static Vec3 vx()
	{return new Vec3(1.0, 0.0, 0.0);
	}

	/** The unit vector along y. */
	public static Vec3 vy()
	{return new Vec3(0.0, 1.0, 0.0);
	}

	/** The unit vector along z. */
	public static Vec3 vz()
	{return new Vec3(0.0, 0.0, 1.0);
	}

	public double length()
	{return Math.sqrt(x*x + y*y + z*z);
	}

	/** Scales this vector to length 1, in place. */
	public void normalize()
	{double len= length();

		x/= len;
		y/= len;
		z/= len;
	}

	/** The cross product this x v. */
	public Vec3 cross(Vec3 v)
	{return new Vec3(y*v.z - z*v.y, z*v.x - x*v.z, x*v.y - y*v.x);
	}

	public String toString()
	{return "Vec3: " + x + ", " + y + ", " + z;
	}
}
