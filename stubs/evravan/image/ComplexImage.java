/* Stand-in for the host program's ComplexImage (evravan.image). Not the real host. */
package evravan.image;

import java.awt.Image;
import java.util.HashMap;

/**
 * A rendered image together with float planes of its components (red, green, blue, alpha,
 * depth), each keyed by a component code.
 */
public class ComplexImage
{protected Image image;
	protected HashMap components= new HashMap();

	public ComplexImage(Image image)
	{this.image= image;
	}

	public void setComponentValues(int component, float values[])
	{components.put(Integer.valueOf(component), values);
	}
}
