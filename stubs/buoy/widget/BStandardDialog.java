/* Stand-in for the Buoy UI toolkit's BStandardDialog (buoy.widget), over Swing. Not the real library. */
package buoy.widget;

import java.util.Arrays;
import javax.swing.JOptionPane;

/**
 * A standard message or question dialog shown through JOptionPane. Tests may preset the answer,
 * so that no dialog opens.
 */
public class BStandardDialog {
    public static final MessageType ERROR = new MessageType( JOptionPane.ERROR_MESSAGE );
    public static final MessageType WARNING = new MessageType( JOptionPane.WARNING_MESSAGE );
    public static final MessageType INFORMATION = new MessageType( JOptionPane.INFORMATION_MESSAGE );
    public static final MessageType QUESTION = new MessageType( JOptionPane.QUESTION_MESSAGE );
    public static final MessageType PLAIN = new MessageType( JOptionPane.PLAIN_MESSAGE );

    protected static Integer preset = null;		// answer given instead of opening a dialog
    protected static String last = null;		// message of the last dialog

    protected String title;
    protected Object message;
    protected MessageType type;

    /** The style of a dialog: its icon. */
    public static class MessageType {
        protected final int code;		// JOptionPane message type

        protected MessageType( int code ) {
            this.code = code;
        }
    }

    public BStandardDialog( String title, Object message, MessageType type ) {
        this.title = title;
        this.message = message;
        this.type = type;
    }

    public void showMessageDialog( Widget parent ) {
        last = String.valueOf( message );
        if( preset != null ) return;
        JOptionPane.showMessageDialog( parent == null ? null : parent.component, message, title, type.code );
    }

    /**
     * Returns the index of the chosen option. Closing the dialog counts as choosing the default.
     */
    public int showOptionDialog( Widget parent, Object[] options, Object defaultValue ) {
        last = String.valueOf( message );
        if( preset != null ) return preset.intValue();
        int choice = JOptionPane.showOptionDialog( parent == null ? null : parent.component, message, title,
                                JOptionPane.DEFAULT_OPTION, type.code, null, options, defaultValue );
        if( choice < 0 ) choice = Arrays.asList( options ).indexOf( defaultValue );
        return choice;
    }

    /** Test hook: while non-null, dialogs do not open and option dialogs return this. */
    public static void presetAnswer( Integer choice ) {
        preset = choice;
    }

    /** Test hook: the message of the last dialog shown or answered. */
    public static String lastMessage() {
        return last;
    }
}
