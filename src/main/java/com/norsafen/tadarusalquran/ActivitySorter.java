package com.norsafen.tadarusalquran;

import java.util.List;

/**
 * Orders the activities of a ChooserHistoryModel by their share history.
 */
interface ActivitySorter {
	void sort(List<ResolveWeight> activities, List<HistoricalRecord> historyRecords);
}
