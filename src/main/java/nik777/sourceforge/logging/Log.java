package nik777.sourceforge.logging;

/**
 *  Simple logging to standard output. Messages at or below the level set by the
 *  system property "nik777.sourceforge.logging.level" (default 1) are printed.
 */

public class Log {
    /**
     * The property is read once, when the class loads, so setting it later has no effect.
     */
    protected static final int level = Integer.getInteger( "nik777.sourceforge.logging.level", 1 ).intValue();

    public static void log( int lvl, String msg ) {
        if( lvl <= level ) System.out.println( msg );
    }

    public static void exception( Exception e ) {
        e.printStackTrace( System.out );
    }
}
