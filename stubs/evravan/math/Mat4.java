/* Stand-in for the host program's Mat4 (evravan.math). Not the real host. */
package evravan.math;

/**
 * A 4x4 matrix for affine transforms of points and directions, stored by rows.
 */
public class Mat4
{public double m[][];

	public Mat4(double m[][])
	{this.m= m;
	}

	/**
	 * A rotation by angle radians about the given axis through the origin, counter-clockwise when
	 * the axis points at the viewer.
	 */
	public static Mat4 axisRotation(Vec3 axis, double angle)
	{double len= axis.length();
		double x= axis.x/len, y= axis.y/len, z= axis.z/len;
		double c= Math.cos(angle), s= Math.sin(angle), t= 1.0 - c;

		return new Mat4(new double[][] {
				{t*x*x + c,   t*x*y - s*z, t*x*z + s*y, 0.0},
				{t*x*y + s*z, t*y*y + c,   t*y*z - s*x, 0.0},
				{t*x*z - s*y, t*y*z + s*x, t*z*z + c,   0.0},
				{0.0,         0.0,         0.0,         1.0}});
	}

	/**
	 * Transforms a direction in place: the rotation and scale part applies, the translation does
	 * not.
	 */
	public void transformDirection(Vec3 v)
	{double x= m[0][0]*v.x + m[0][1]*v.y + m[0][2]*v.z;
		double y= m[1][0]*v.x + m[1][1]*v.y + m[1][2]*v.z;
		double z= m[2][0]*v.x + m[2][1]*v.y + m[2][2]*v.z;

		v.x= x;
		v.y= y;
		v.z= z;
	}
}
