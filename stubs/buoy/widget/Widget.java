/* Stand-in for the Buoy UI toolkit's Widget (buoy.widget), over Swing. Not the real library. */
package buoy.widget;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * A user interface element wrapping one Swing component. Event links call a method of a
 * target object, found by name, when an event of the linked type is dispatched.
 */
public abstract class Widget {
    protected Component component;			// the wrapped Swing component
    protected WidgetContainer parent;		// container holding this widget
    protected ArrayList links = new ArrayList();	// {event class, target, method}

    public Component getComponent() {
        return component;
    }

    public WidgetContainer getParent() {
        return parent;
    }

    public void setVisible( boolean visible ) {
        component.setVisible( visible );
    }

    public boolean isVisible() {
        return component.isVisible();
    }

    public void setEnabled( boolean enabled ) {
        component.setEnabled( enabled );
    }

    public boolean isEnabled() {
        return component.isEnabled();
    }

    public void setFocusable( boolean focusable ) {
        component.setFocusable( focusable );
    }

    public void repaint() {
        component.repaint();
    }

    public Rectangle getBounds() {
        return component.getBounds();
    }

    public void setPreferredSize( Dimension size ) {
        component.setPreferredSize( size );
    }

    /**
     * Links events of the given type to the named method of target, looked up on its class and
     * superclasses (private allowed). The method takes the event or no arguments.
     */
    public void addEventLink( Class eventType, Object target, String method ) {
        for( Class c = target.getClass(); c != null; c = c.getSuperclass() ) {
            Method found = null;
            Method[] all = c.getDeclaredMethods();
            for( int i = 0; i < all.length; i++ ) {
                Class[] params = all[i].getParameterTypes();
                if( !all[i].getName().equals( method ) ) continue;
                if( params.length == 1 && params[0].isAssignableFrom( eventType ) ) found = all[i];
                else if( params.length == 0 && found == null ) found = all[i];
            }
            if( found != null ) {
                found.setAccessible( true );
                links.add( new Object[] { eventType, target, found } );
                return;
            }
        }
        throw new IllegalArgumentException( "no method " + method + " in " + target.getClass().getName() );
    }

    /**
     * Calls every link whose event type matches. An exception thrown by a target is printed.
     */
    public void dispatchEvent( Object event ) {
        Object[] all = links.toArray();
        for( int i = 0; i < all.length; i++ ) {
            Object[] link = (Object[]) all[i];
            if( !((Class) link[0]).isInstance( event ) ) continue;
            Method m = (Method) link[2];
            try {
                m.invoke( link[1], m.getParameterTypes().length == 0 ? new Object[0] : new Object[] { event } );
            } catch( InvocationTargetException e ) {
                e.getCause().printStackTrace();
            } catch( IllegalAccessException e ) {
                e.printStackTrace();
            }
        }
    }
}
