/* Stand-in for the host program's Translate (evravan.ui). Not the real host. */
package evravan.ui;

import buoy.event.CommandEvent;
import buoy.widget.BButton;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Looks up user-visible text. A key "Bundle:name" reads key name of the resource bundle
 * Bundle; a key without a bundle, or one that is not found, is its own text.
 */
public class Translate
{
	public static String text(String key)
	{int colon= key.indexOf(':');

		if (colon < 0) return key;
		try {return ResourceBundle.getBundle(key.substring(0, colon)).getString(key.substring(colon + 1));}
		catch (MissingResourceException ex) {return key;}
	}

	/** The text of key as a MessageFormat pattern, with arg as {0}. */
	public static String text(String key, Object arg)
	{return MessageFormat.format(text(key), new Object[] {arg});
	}

	/** A button labelled with the text of key; clicking it calls method on target. */
	public static BButton button(String key, Object target, String method)
	{BButton result= new BButton(text(key));

		result.addEventLink(CommandEvent.class, target, method);
		return result;
	}
}
