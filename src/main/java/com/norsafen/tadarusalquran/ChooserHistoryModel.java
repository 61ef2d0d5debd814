/*
 * Keeps, for each history file name, one shared model that lists the activities resolving an
 * intent. It records which of them the user picks and re-sorts the list by that history through a
 * pluggable sorter. Reads and writes of history are handed to a single background executor, and
 * only when a file name is set. All list and flag access goes through dataLock. getInstance must
 * run first, because it marks history as loaded and schedules the read that addHistoryRecord
 * relies on.
 */
package com.norsafen.tadarusalquran;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.DataSetObservable;
import android.os.Handler;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

class ChooserHistoryModel extends DataSetObservable {
	static final String TAG;
	private static final Object instanceLock;
	/**
	 * Holds one model per file name and is guarded by instanceLock, so callers with the same name
	 * share the same activities and history.
	 */
	private static final Map<String, ChooserHistoryModel> instances;
	/**
	 * A single thread keeps history reads and writes in submission order.
	 */
	private static final Executor persistExecutor;
	final Context context;
	final String historyFileName;
	private Intent launchIntent;
	private HistoryListener listener;
	final Object dataLock;
	private final List<ResolveWeight> activities;
	final List<HistoricalRecord> historyRecords;
	private ActivitySorter sorter;
	/**
	 * The maximum number of history records kept; older ones are dropped by trimHistory.
	 */
	private int historySize;
	private boolean canReadHistory;
	private boolean historyLoaded;
	boolean historyChanged;
	final Handler handler;
	static {
		TAG = ChooserHistoryModel.class.getSimpleName();
		instanceLock = new Object();
		instances = new HashMap<String, ChooserHistoryModel>();
		persistExecutor = Executors.newSingleThreadExecutor();
	};

	/**
	 * Only the application context is kept. A name without ".xml" gets it appended, so "share"
	 * becomes "share.xml". A null or empty name is kept as is, and then nothing is read or
	 * persisted.
	 */
	private ChooserHistoryModel(Context context, String historyFileName) {
		dataLock = new Object();
		activities = new ArrayList<ResolveWeight>();
		historyRecords = new ArrayList<HistoricalRecord>();
		sorter = new DefaultActivitySorter();
		historySize = 50;
		canReadHistory = true;
		historyLoaded = false;
		historyChanged = true;
		handler = new Handler();
		this.context = context.getApplicationContext();
		if (!TextUtils.isEmpty(historyFileName)
				&& !historyFileName.endsWith(".xml")) {
			this.historyFileName = (historyFileName + ".xml");
		} else {
			this.historyFileName = historyFileName;
		}
	}

	public static ChooserHistoryModel getInstance(Context context,
			String historyFileName) {
		synchronized (instanceLock) {
			ChooserHistoryModel instance = instances.get(historyFileName);
			if (null == instance) {
				instance = new ChooserHistoryModel(context, historyFileName);
				instances.put(historyFileName, instance);
			}
			synchronized (instance.dataLock) {
				// A read is scheduled only when reading is allowed and history has changed. Both
				// flags start true, so the first call for a name always sets historyLoaded, even
				// when no file name is set.
				if (instance.canReadHistory && instance.historyChanged) {
					instance.canReadHistory = false;
					instance.historyLoaded = true;
					if (!TextUtils.isEmpty(instance.historyFileName)) {
						persistExecutor
								.execute(new ReadHistoryTask(instance));
					}
				}
			}
			return instance;
		}
	}

	/**
	 * Adds the record, trims to historySize, schedules a persist and re-sorts. Re-entering
	 * dataLock is allowed because Java monitors are reentrant.
	 */
	private boolean addHistoryRecord(HistoricalRecord record) {
		synchronized (this.dataLock) {
			boolean result = this.historyRecords.add(record);
			if (result) {
				this.historyChanged = true;
				this.trimHistory();
				synchronized (dataLock) {
					if (!this.historyLoaded) {
						throw new IllegalStateException(
								"No preceding call to #readHistoricalData");
					}
					if (this.historyChanged) {
						// After scheduling a write, reading is allowed again and the changed flag
						// is cleared.
						this.historyChanged = false;
						this.canReadHistory = true;
						if (!TextUtils.isEmpty(this.historyFileName)) {
							persistExecutor.execute(new PersistHistoryTask(this));
						}
					}
				}
				sortAndNotify();
			}
			return result;
		}
	}

	/**
	 * Notifies observers only when a sorter is set and there are activities. The sorter gets a
	 * read-only view of the history.
	 */
	final void sortAndNotify() {
		synchronized (this.dataLock) {
			if (null != this.sorter && !this.activities.isEmpty()) {
				this.sorter.sort(this.activities,
						Collections.unmodifiableList(this.historyRecords));
				this.notifyChanged();
			}
		}
	}

	/**
	 * Drops the oldest records from the front. With 53 records and a size of 50, three removals at
	 * index 0 occur. Its only caller here holds dataLock.
	 */
	final void trimHistory() {
		int recordCount = this.historyRecords.size() - this.historySize;
		if (recordCount <= 0) {
			return;
		}
		this.historyChanged = true;
		List<HistoricalRecord> records = this.historyRecords;
		int i = 0;
		while (i < recordCount) {
			records.remove(0);
			++i;
		}
	}

	static boolean markHistoryChanged(ChooserHistoryModel model) {
		model.historyChanged = true;
		return true;
	}

	public final int getActivityCount() {
		synchronized (this.dataLock) {
			return this.activities.size();
		}
	}

	/**
	 * Matches by reference, not equals, and returns -1 when the ResolveInfo is not in the list.
	 */
	public final int getActivityIndex(android.content.pm.ResolveInfo activity) {
		List<ResolveWeight> list = this.activities;
		int size = list.size();
		int index = -1;
		int i = 0;
		while (i < size) {
			if (list.get(i).resolveInfo == activity) {
				index = i;
				break;
			}
			++i;
		}
		return index;
	}

	public final android.content.pm.ResolveInfo getActivity(int index) {
		synchronized (this.dataLock) {
			return this.activities.get(index).resolveInfo;
		}
	}

	public final void setIntent(Intent intent) {
		synchronized (this.dataLock) {
			// Passing the same Intent instance again does nothing. A new intent rebuilds the
			// activity list from the package manager, and null clears it and notifies observers.
			if (this.launchIntent != intent) {
				this.launchIntent = intent;
				this.activities.clear();
				if (this.launchIntent != null) {
					List<ResolveInfo> resolved = this.context.getPackageManager()
							.queryIntentActivities(this.launchIntent, 0);
					int size = resolved.size();
					int i = 0;
					while (i < size) {
						ResolveInfo info = resolved.get(i);
						this.activities.add(new ResolveWeight(this, info));
						++i;
					}
					this.sortAndNotify();
				} else {
					this.notifyChanged();
				}
			}
		}
	}

	public final void setHistoryListener(HistoryListener listener) {
		this.listener = listener;
	}

	/**
	 * Builds an explicit copy of the launch intent for the chosen activity. If the listener
	 * returns true, the choice is not recorded and null is returned. Otherwise a history record of
	 * weight 1 is added.
	 */
	public final Intent chooseActivity(int index) {
		ResolveWeight chosenActivity = this.activities.get(index);
		ComponentName componentName = new ComponentName(
				chosenActivity.resolveInfo.activityInfo.packageName,
				chosenActivity.resolveInfo.activityInfo.name);
		Intent result = new Intent(this.launchIntent);
		result.setComponent(componentName);
		if (null != this.listener) {
			if (this.listener.onChooseActivity()) {
				return null;
			}
		}
		this.addHistoryRecord(new HistoricalRecord(componentName, System
				.currentTimeMillis(), 1f));
		return result;
	}

	public final ResolveInfo getDefaultActivity() {
		ResolveInfo result = null;
		synchronized (this.dataLock) {
			if (!this.activities.isEmpty()) {
				result = this.activities.get(0).resolveInfo;
			}
			return result;
		}
	}

	/**
	 * The new record's weight is the first activity's weight minus the chosen one's, plus 5. With
	 * weights 3 and 1 that gives 7.
	 */
	public final void setDefaultActivity(int index) {
		ResolveWeight chosenActivity = this.activities.get(index);
		ResolveWeight defaultActivity = this.activities.get(0);
		float weight = 1f;
		if (null != defaultActivity) {
			weight = defaultActivity.weight - chosenActivity.weight + 5f;
		}
		ComponentName componentName = new ComponentName(
				chosenActivity.resolveInfo.activityInfo.packageName,
				chosenActivity.resolveInfo.activityInfo.name);
		this.addHistoryRecord(new HistoricalRecord(componentName, System
				.currentTimeMillis(), weight));
	}
}
