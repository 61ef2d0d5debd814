/*
 * Home screen list: titles and class names come from two string arrays indexed alike, each row's
 * icon is queued on IconLoader for background loading, and a tap passes that row's class name and
 * title to ActivityLauncher.
 */
package com.norsafen.tadarusalquran;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

/** The app's start: lists the screens with their icons and opens the tapped one. */
public class MainActivity extends ListActivity
{
	IconLoader iconLoader;
	String[] classNames;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// classNames must be at least as long as titles, because onListItemClick indexes it by row
		// position.
		classNames = getResources().getStringArray(R.array.activity_000_classes);
		iconLoader = new IconLoader(new LruDrawableCache(this), this);
		final String[] titles = getResources().getStringArray(R.array.activity_000_titles);
		setListAdapter(new ArrayAdapter<String>(this, R.layout.activity_000_row, R.id.title_text, titles)
		{
			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				View row = super.getView(position, convertView, parent);
				ImageView icon = (ImageView) row.findViewById(R.id.icon);
				icon.setTag(Integer.valueOf(position));
				LoadRequest request = new LoadRequest(iconLoader);
				request.position = position;
				request.callback = new ImageViewTarget(icon, position);
				// The queue is changed only while holding the loader runnable's monitor.
				synchronized (iconLoader.loaderRunnable)
				{
					iconLoader.queue.add(request);
				}
				// Each getView call creates and starts a new thread on the same runnable, and
				// loaderThread keeps only the latest one.
				iconLoader.loaderThread = new Thread(iconLoader.loaderRunnable);
				iconLoader.loaderThread.start();
				return row;
			}
		});
	}

	@Override
	protected void onListItemClick(ListView list, View view, int position, long id)
	{
		ActivityLauncher.launch(this, classNames[position], (String) list.getItemAtPosition(position));
	}

	@Override
	protected void onDestroy()
	{
		// Icons are released before the activity's own teardown.
		iconLoader.recycleIcons();
		super.onDestroy();
	}
}
