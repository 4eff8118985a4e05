/*
 * Plugin entry point for advanced rendering. A menu command opens the render-settings dialog for
 * the window's scene. At application start it registers an XML persistence delegate for
 * RenderParams and, if saved renders remain, offers to restart them.
 */
package nik777.aoi.rendering;

import evravan.LayoutWindow;
import evravan.ModellingTool;
import evravan.Plugin;
import evravan.ui.Translate;

import buoy.widget.BStandardDialog;

import java.beans.Encoder;
import java.beans.Expression;
import java.beans.PersistenceDelegate;
import java.beans.XMLEncoder;
import java.util.HashMap;

import nik777.xlate.Xlate;

public class AdvancedRendering implements ModellingTool, Plugin {
  protected String name = null;
  /**
   * Static, so every instance shares the one queue, obtained when the class loads.
   */
  protected static SavedQueue savedQueue = SavedQueue.getQueue();
  protected boolean initialised = false;
  
  /* (non-Javadoc)
   * @see evravan.ModellingTool#getName()
   */
  public String getName() {
    // The translated name is looked up once and then reused.
    if (name == null)
      name = Translate.text("AdvancedRendering:AdvancedRendering");
    return name;
  }

  /* (non-Javadoc)
   * @see evravan.ui.PlugInCommand#commandSelected(evravan.LayoutWindow)
   */
  public void commandSelected(LayoutWindow window) {
    RenderParams params = RenderParams.of(window.getScene());
    
    params.showDialog(window);
  }

  /* (non-Javadoc)
   * @see evravan.Plugin#processMessage(int, java.lang.Object[])
   */
  public void processMessage(int msg, Object args[]) {
    // Only APPLICATION_STARTING is handled; every other message is ignored.
    switch (msg) {
    case Plugin.APPLICATION_STARTING:
      XMLEncoder enc = new XMLEncoder(System.out);
      enc.setPersistenceDelegate(RenderParams.class, new PersistenceDelegate() {
          protected Expression instantiate(Object oldInstance, Encoder out) {
            HashMap map = new HashMap();
            Xlate.copy(oldInstance, map);
            // RenderParams is rebuilt through a constructor taking the map that Xlate.copy fills
            // from the old instance.
            return new Expression(oldInstance, oldInstance.getClass(), "new", new Object[]{map});
          }
        });
      int saved = savedQueue.size();
      if (saved > 0) {
        int choice = (new BStandardDialog(Translate.text("AdvancedRendering"), "You have "+saved+" incomplete renders saved;"+" restart rendering them now?", BStandardDialog.QUESTION)).showOptionDialog(null, RenderManager.YESNO, RenderManager.YESNO[1]);
        // The dialog defaults to the second RenderManager.YESNO entry, and only choice 0, the
        // first entry, restarts the saved queue.
        if (choice == 0)
          savedQueue.run();
      }
      break;
    }
  }
}
