/*
 * Scores the activities in place from the history list, reading records from the end of the list
 * (newest) to the start (oldest). It then sorts the same list by ResolveWeight's natural ordering.
 */
package com.norsafen.tadarusalquran;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Weighs each activity by the history records of its package, newer records
 * counting more, and sorts the heaviest first.
 */
final class DefaultActivitySorter implements ActivitySorter {
	private static final float WEIGHT_DECAY_COEFFICIENT = 0.95f;
	private final Map<String, ResolveWeight> packageNameToActivity = new HashMap<String, ResolveWeight>();

	@SuppressWarnings("unchecked")
	public void sort(List<ResolveWeight> activities, List<HistoricalRecord> historyRecords) {
		// The map is reused across calls, so it is cleared first. If two activities share a
		// package, only the last one stays in the map and collects weight.
		packageNameToActivity.clear();
		for (ResolveWeight activity : activities) {
			activity.weight = 0f;
			packageNameToActivity.put(activity.resolveInfo.activityInfo.packageName, activity);
		}
		float nextRecordWeight = 1f;
		// The factor decays only on records that match an activity. The newest matching record
		// counts at 1, the next at 0.95, then 0.9025, and records of unknown packages do not age
		// the others.
		for (int i = historyRecords.size() - 1; i >= 0; i--) {
			HistoricalRecord record = historyRecords.get(i);
			ResolveWeight activity = packageNameToActivity.get(record.activity.getPackageName());
			if (activity != null) {
				activity.weight += record.weight * nextRecordWeight;
				nextRecordWeight *= WEIGHT_DECAY_COEFFICIENT;
			}
		}
		Collections.sort(activities);
	}
}
