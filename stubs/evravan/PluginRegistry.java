/* Stand-in for the host program's PluginRegistry (evravan). Not the real host. */
package evravan;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Holds the loaded plug-ins and the methods that plug-ins or the host export under an id.
 */
public class PluginRegistry
{protected static ArrayList plugins= new ArrayList();
	protected static HashMap exports= new HashMap();

	static
	{// The host's own sidebar preview.
		registerExportedMethod(LayoutWindow.class, "showPreview", "preview.PreviewPlugin.preview");
	}

	public static void registerPlugin(Object plugin)
	{plugins.add(plugin);
	}

	/** The registered plug-ins that are instances of type, in the order they were registered. */
	public static List getPlugins(Class type)
	{ArrayList result= new ArrayList();

		for (int i= 0; i < plugins.size(); i++)
			if (type.isInstance(plugins.get(i))) result.add(plugins.get(i));

		return result;
	}

	/**
	 * Exports the named method of target under id. A Class as target exports a static method of
	 * that class.
	 */
	public static void registerExportedMethod(Object target, String method, String id)
	{exports.put(id, new Object[] {target, method});
	}

	/**
	 * Calls the method exported under id: the first method of that name, on the target's class or
	 * a superclass, that takes as many parameters as args has. It may be private.
	 */
	public static Object invokeExportedMethod(String id, Object args[]) throws Exception
	{Object export[]= (Object[]) exports.get(id);

		if (export == null) throw new NoSuchMethodException("No method is exported under " + id);

		Object target= export[0];
		Class cls= (target instanceof Class) ? (Class) target : target.getClass();

		for (; cls != null; cls= cls.getSuperclass())
		{Method methods[]= cls.getDeclaredMethods();

			for (int i= 0; i < methods.length; i++)
				if (methods[i].getName().equals(export[1]) && methods[i].getParameterTypes().length == args.length)
				{methods[i].setAccessible(true);
					return methods[i].invoke((target instanceof Class) ? null : target, args);
				}
		}
		throw new NoSuchMethodException(export[1] + " for " + id);
	}
}
