/*
 * Loads saved chooser history records from an XML file in the app's private files and merges them
 * into the shared ChooserHistoryModel. It parses the whole file first, then inserts the records at
 * the front of the model's list under dataLock. Trimming and sorting are posted to the model's
 * handler so they run on that handler's thread. A missing file ends the task quietly; a parser
 * error is logged before any record is added.
 */
package com.norsafen.tadarusalquran;

import android.content.ComponentName;
import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the history file of a ChooserHistoryModel, puts its records before the
 * ones chosen meanwhile, then trims and re-sorts the model on its handler.
 */
final class ReadHistoryTask implements Runnable {
	private final ChooserHistoryModel model;

	ReadHistoryTask(ChooserHistoryModel model) {
		this.model = model;
	}

	public void run() {
		FileInputStream in;
		try {
			in = model.context.openFileInput(model.historyFileName);
		} catch (FileNotFoundException e) {
			// With no history file there is nothing to merge. No stream was opened, so the finally
			// block below is never reached.
			return;
		}
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(in, null);
			int type = parser.next();
			// Skips the prolog up to the first element. A document with no element ends here with
			// a null name and fails the root check.
			while (type != XmlPullParser.END_DOCUMENT && type != XmlPullParser.START_TAG) {
				type = parser.next();
			}
			if (!"historical-records".equals(parser.getName())) {
				throw new XmlPullParserException("History file does not start with historical-records");
			}
			List<HistoricalRecord> records = new ArrayList<HistoricalRecord>();
			// Only historical-record start tags are read; other tags are ignored. Each record
			// needs the activity, time and weight attributes.
			while ((type = parser.next()) != XmlPullParser.END_DOCUMENT) {
				if (type == XmlPullParser.START_TAG && "historical-record".equals(parser.getName())) {
					records.add(new HistoricalRecord(
							ComponentName.unflattenFromString(parser.getAttributeValue(null, "activity")),
							Long.parseLong(parser.getAttributeValue(null, "time")),
							Float.parseFloat(parser.getAttributeValue(null, "weight"))));
				}
			}
			synchronized (model.dataLock) {
				// Index 0 puts the records from the file before any records added to the model
				// while the file was being read.
				model.historyRecords.addAll(0, records);
				model.historyChanged = true;
			}
			// The posted trim takes dataLock again because the list can change between posting and
			// running; sortAndNotify is called outside the lock.
			model.handler.post(new Runnable() {
				public void run() {
					synchronized (model.dataLock) {
						model.trimHistory();
					}
					model.sortAndNotify();
				}
			});
		} catch (XmlPullParserException e) {
			Log.e(ChooserHistoryModel.TAG, "Error reading history file " + model.historyFileName, e);
		} catch (IOException e) {
			Log.e(ChooserHistoryModel.TAG, "Error reading history file " + model.historyFileName, e);
		} finally {
			try {
				// Close errors are ignored, since the records are already merged by this point.
				in.close();
			} catch (IOException e) {
			}
		}
	}
}
