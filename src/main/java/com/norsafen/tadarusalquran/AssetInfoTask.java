/*
 * Reads media metadata from an asset file descriptor on a background thread and hands the
 * resulting TrackInfo to a MetadataCallback on the UI thread. doInBackground fills a
 * TrackInfoBuilder from a MediaMetadataRetriever. A null descriptor or any runtime failure yields
 * TrackInfo.empty(). Cancelling clears the listener so no result is delivered.
 */
package com.norsafen.tadarusalquran;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

public final class AssetInfoTask extends AsyncTask<AssetFileDescriptor, 
															Void, TrackInfo> 
															implements TrackInfoLoader
{
	private MetadataCallback listener;
	
	public AssetInfoTask(MetadataCallback l) 
	{
		this.listener = l;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... afds)
	{
		// Only the first descriptor is read; if it is null, the code goes straight to the empty
		// result.
		if (afds[0] != null) 
		{
			final MediaMetadataRetriever retriever = 
				new MediaMetadataRetriever();
			try 
			{
				AssetFileDescriptor afd = afds[0];
				// Offset and length limit reading to the asset's own region of the underlying file
				// descriptor.
				retriever.setDataSource(
					afd.getFileDescriptor(), 
					afd.getStartOffset(), 
					afd.getLength());
				// Artist falls back to the album-artist key when the artist key is null; the other
				// fields are passed on exactly as extracted, which may be null.
				return new TrackInfoBuilder()
					.setTitle(retriever
						.extractMetadata(
							MediaMetadataRetriever.METADATA_KEY_TITLE))
					.setArtist(retriever.extractMetadata(
						MediaMetadataRetriever.METADATA_KEY_ARTIST) != null ?
						retriever
						.extractMetadata(
							MediaMetadataRetriever.METADATA_KEY_ARTIST)
							:
							retriever
						.extractMetadata(
							MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST))
					.setAlbum(retriever
						.extractMetadata(
							MediaMetadataRetriever.METADATA_KEY_ALBUM))
					.setYear(
						retriever
						.extractMetadata(
							MediaMetadataRetriever.METADATA_KEY_YEAR))
					.setDuration(retriever
						.extractMetadata(
							MediaMetadataRetriever
							.METADATA_KEY_DURATION))
					.setGenre(retriever
						.extractMetadata(
							MediaMetadataRetriever
							.METADATA_KEY_GENRE))
					.build();
			} 
			catch (IllegalArgumentException e) 
			{
				e.printStackTrace();
			}
			catch (RuntimeException e) 
			{
				e.printStackTrace();
			}
			finally 
			{
				// Runs on every path, including after the successful return, so the retriever is
				// always released.
				try { retriever.release(); } catch (java.io.IOException e) { e.printStackTrace(); }
			}
		}
		return TrackInfo.empty();
	}

	@Override
	protected void onCancelled() 
	{
		listener = null;
	}
	
	@Override
	protected void onPostExecute(TrackInfo result) 
	{
		if (!isCancelled() && listener != null) 
		{
			listener.onTrackInfo(result);
		}
	}
}
