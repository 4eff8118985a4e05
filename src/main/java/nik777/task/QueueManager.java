package nik777.task;

import java.util.ArrayList;

public interface QueueManager {
    
	public String getName();
	
	/**
	 * Returns a raw ArrayList, so callers must cast each element themselves.
	 */
	public ArrayList getQueues();
	
}
