/*
 * Checks that the first thread to call get receives the value kept in nonshared and gets it again
 * later, while another thread gets a separate value from initialValue that stays the same on its
 * second call.
 */
package nik777.util;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/** Tests for ThreadParallel: the first caller gets the shared value, others their own. */
public class ThreadParallelTest {

  @Test
  public void firstThreadGetsSharedValueOthersTheirOwn() throws Exception {
    final ThreadParallel tp = new ThreadParallel() {
        protected Object initialValue() { return new Object(); }
      };
    Object shared = tp.get();
    final Object[] other = new Object[2];
    Thread t = new Thread() {
        public void run() { other[0] = tp.get(); other[1] = tp.get(); }
      };
    t.start();
    t.join();
    assertSame(shared, tp.nonshared);
    assertSame(shared, tp.get());
    assertNotSame(shared, other[0]);
    assertSame(other[0], other[1]);
  }
}
