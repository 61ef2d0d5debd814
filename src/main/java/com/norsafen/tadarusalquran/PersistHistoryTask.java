/*
 * Runnable that writes a snapshot of the model's history records as XML into a private app file,
 * replacing what was there. The records are copied under the model's dataLock, so the disk write
 * itself happens without holding it.
 */
package com.norsafen.tadarusalquran;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlSerializer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes the history records of a ChooserHistoryModel to its history file.
 */
final class PersistHistoryTask implements Runnable {
	private final ChooserHistoryModel model;

	PersistHistoryTask(ChooserHistoryModel model) {
		this.model = model;
	}

	public void run() {
		List<HistoricalRecord> records;
		synchronized (model.dataLock) {
			// After the copy, other threads may change historyRecords while the file is written;
			// the file reflects the list as it was at this moment.
			records = new ArrayList<HistoricalRecord>(model.historyRecords);
		}
		FileOutputStream out = null;
		try {
			// MODE_PRIVATE truncates the existing file, so a write that fails partway can leave an
			// incomplete document.
			out = model.context.openFileOutput(model.historyFileName, Context.MODE_PRIVATE);
			XmlSerializer serializer = Xml.newSerializer();
			serializer.setOutput(out, null);
			serializer.startDocument("UTF-8", true);
			serializer.startTag(null, "historical-records");
			for (HistoricalRecord record : records) {
				serializer.startTag(null, "historical-record");
				// Each record becomes one element with activity (the flattened component name),
				// time and weight attributes.
				serializer.attribute(null, "activity", record.activity.flattenToString());
				serializer.attribute(null, "time", String.valueOf(record.time));
				serializer.attribute(null, "weight", String.valueOf(record.weight));
				serializer.endTag(null, "historical-record");
			}
			serializer.endTag(null, "historical-records");
			serializer.endDocument();
		} catch (IOException e) {
			// Write errors are logged and not rethrown, so the running thread carries on.
			Log.e(ChooserHistoryModel.TAG, "Error writing history file " + model.historyFileName, e);
		} finally {
			if (out != null) {
				try {
					// A failure to close is ignored.
					out.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
