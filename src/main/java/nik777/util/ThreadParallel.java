package nik777.util;

import java.util.Vector;

/** Extension of <tt>ThreadLocal</tt> where the first thread calling <tt>get</tt> receives one special
* non-thread-local value, while all other threads receive their own thread-local values.
*/

public class ThreadParallel extends ThreadLocal {
  /** First thread that called <tt>get</tt>; it receives the nonshared value.
  */
  protected Thread first = null;

  /** Value returned to the first thread.
  */
  protected Object nonshared = null;

  /** Objects added through <tt>register</tt>. If values from all threads are needed, they can be retrieved from this list.
  */
  protected volatile Vector extent = null;


  /** Override of <tt>get</tt> from <tt>ThreadLocal</tt>.
  * The first caller gets the nonshared value, created with <tt>initialValue</tt> if it is not set;
  * all other threads get their thread-local values.
  */
  public Object get() {
    if (first == null) {
      synchronized (this) {
        // Checked again under the lock so that only one of several racing threads becomes the
        // first thread.
        if (first == null) {
          first = Thread.currentThread();
          // The value survives reset, so a later first thread receives the same object and
          // initialValue is not called again.
          if (nonshared == null) nonshared = initialValue();
          return nonshared;
        }
      }
    }
    // Any thread other than the first falls back to ThreadLocal and gets its own value.
    return Thread.currentThread() == first ? nonshared : super.get();
  }

  /** Forgets the first thread and clears the registered objects.
  */
  public void reset() {
    // The next thread calling get becomes the first thread, and nonshared is kept.
    first = null;
    if (extent != null) extent.clear();
  }

  /** Get the registered objects, or null if nothing was registered.
  */
  public Vector extent() {
    return extent;
  }

  /** Register a data object with ThreadParallel. Registered objects can be accessed through <tt>extent()</tt> method.
  * ThreadParallel does not check uniqueness of objects added to extent.
  */
  protected void register(Object obj) {
    if (extent == null)
      synchronized (this) {
        // Rechecked under the lock so that concurrent callers share one list.
        if (extent == null) extent = new Vector(16);
      }
    extent.add(obj);
  }

}
