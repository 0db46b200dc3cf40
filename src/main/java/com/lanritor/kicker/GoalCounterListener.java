/*
 * Callbacks receiving goal-counter connection, disconnection and per-goal score increments.
 */
package com.lanritor.kicker;

public interface GoalCounterListener
{
	public void onConnection();
	public void onDisconnection();
	public void onGoalScored(int goalIdx, int pointsAdded);
}
