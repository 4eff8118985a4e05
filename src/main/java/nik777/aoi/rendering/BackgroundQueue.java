package nik777.aoi.rendering;

/**
 * A BackgroundQueue is an ImmediateQueue that always has a speed of
 * one and a size of zero.
 */

public class BackgroundQueue extends ImmediateQueue {
  /**
   * Fixed values: no activity, speed one, and no queued items.
   */
  public String getName() { return "Background"; }
  public float getActivity() { return 0.0f; }
  public float getSpeed() { return 1.0f; }
  public int size() { return 0; }
}
