/* Stand-in for the host program's LayoutWindow (evravan). Not the real host. */
package evravan;

import evravan.object.ObjectInfo;

import buoy.event.CommandEvent;
import buoy.widget.BFrame;
import buoy.widget.BLabel;
import buoy.widget.BMenu;
import buoy.widget.BMenuBar;
import buoy.widget.BMenuItem;
import buoy.widget.BorderContainer;
import buoy.widget.Widget;

import java.awt.Dimension;
import java.util.HashMap;
import java.util.List;

/**
 * The window of one scene. Its Tools menu has one item per registered ModellingTool, and a
 * preview can be shown at its side.
 */
public class LayoutWindow extends BFrame
{protected Scene theScene;
	protected BorderContainer content;
	protected Widget sidebar;
	protected HashMap tools= new HashMap();

	public LayoutWindow(Scene scene)
	{super(scene.getName());
		theScene= scene;

		// The scene view is only a list of the scene's objects.
		StringBuffer text= new StringBuffer("<html>" + scene.getName() + ":");
		for (int i= 0; i < scene.getNumObjects(); i++)
		{ObjectInfo info= scene.getObject(i);
			text.append("<br>" + info.name + " (" + info.object.getClass().getName() + ") at " + info.coords.getOrigin());
		}

		BLabel view= new BLabel(text.toString() + "</html>");
		view.setPreferredSize(new Dimension(500, 360));
		content= new BorderContainer();
		content.add(view, BorderContainer.CENTER);
		setContent(content);

		BMenuBar bar= new BMenuBar();
		BMenu menu= new BMenu("Tools");
		List list= PluginRegistry.getPlugins(ModellingTool.class);
		for (int i= 0; i < list.size(); i++)
		{ModellingTool tool= (ModellingTool) list.get(i);
			BMenuItem item= new BMenuItem(tool.getName());

			tools.put(item, tool);
			item.addEventLink(CommandEvent.class, this, "toolSelected");
			menu.add(item);
		}
		bar.add(menu);
		setMenuBar(bar);
	}

	public Scene getScene()
	{return theScene;
	}

	private void toolSelected(CommandEvent ev)
	{((ModellingTool) tools.get(ev.getWidget())).commandSelected(this);
	}

	/**
	 * Exported as "preview.PreviewPlugin.preview": shows viewer at the east side of window, in
	 * place of any earlier one, or only removes the earlier one when viewer is null.
	 */
	static void showPreview(BFrame window, Widget viewer)
	{LayoutWindow w= (LayoutWindow) window;

		if (w.sidebar != null) w.content.remove(w.sidebar);
		w.sidebar= viewer;
		if (viewer != null) w.content.add(viewer, BorderContainer.EAST);
		w.pack();
	}
}
