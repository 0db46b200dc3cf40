package com.lanritor.SBGL;

// Simple container of current value for UI things that expose "touch events" to change an variable.
// TODO ; I dunno if it should be options themselves who contain a pointer, hmm
public class UIVar {
	/**
	 * Holders of the same instance all see every write to val.
	 */
	public int val;
}
