/*
 * Covers the launcher's PDF entry. When a viewer resolves the view intent, the entry starts
 * ACTION_VIEW on the provider's content URI typed application/pdf, and the provider serves exactly
 * the asset's bytes. When no viewer resolves, a dialog offers to install a reader. Accepting
 * reports by toast when no market app resolves and opens the market link when one does; declining
 * just dismisses the dialog.
 */
package com.norsafen.tadarusalquran;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import java.io.InputStream;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Pdf41421Test
{
	/**
	 * The content URI the asset provider answers for the bundled PDF.
	 */
	static final Uri PDF_URI = Uri.parse("content://com.norsafen.tadarusalquran.provider.PDFAssetProvider/Pdf41421.pdf");

	MainActivity activity;

	@Before
	public void setUp()
	{
		activity = Robolectric.setupActivity(MainActivity.class);
	}

	/** Taps the launcher's "PDF" entry, which ActivityLauncher hands to Pdf41421.runIntent. */
	void tapPdfEntry()
	{
		// Finds the entry's position by its class name in classNames.
		shadowOf(activity.getListView()).performItemClick(Arrays.asList(activity.classNames).indexOf("Pdf41421"));
	}

	/**
	 * Builds the smallest ResolveInfo the package manager needs to report an app for an intent.
	 */
	static ResolveInfo resolver(String packageName)
	{
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = packageName;
		info.activityInfo.name = packageName + ".Viewer";
		return info;
	}

	@Test
	public void opensTheAssetPdfInTheViewerThroughTheProvider() throws Exception
	{
		Intent query = new Intent(Intent.ACTION_VIEW, PDF_URI).addCategory(Intent.CATEGORY_DEFAULT);
		// Registers a viewer for the view intent on the PDF URI, so the screen finds one and
		// starts it.
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(query, resolver("org.example.pdfviewer"));
		tapPdfEntry();
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals(PDF_URI, started.getData());
		assertEquals("application/pdf", started.getType());

		assertEquals("application/pdf", activity.getContentResolver().getType(PDF_URI));
		InputStream asset = activity.getAssets().open("Pdf41421.pdf");
		byte[] expected = new byte[asset.available()];
		asset.read(expected);
		asset.close();
		InputStream in = activity.getContentResolver().openInputStream(PDF_URI);
		// The buffer is one byte longer than the asset, so a provider serving extra bytes would
		// push n past the expected length.
		byte[] actual = new byte[expected.length + 1];
		int n = 0, r;
		while ((r = in.read(actual, n, actual.length - n)) > 0) n += r;
		in.close();
		assertEquals(expected.length, n);
		assertArrayEquals(expected, Arrays.copyOf(actual, n));
		// The asset must begin with the PDF header.
		assertTrue(new String(expected, "US-ASCII").startsWith("%PDF-"));
	}

	@Test
	public void withoutViewerOffersAdobeReaderFromTheMarket()
	{
		// With activity checks on, an intent no app resolves makes startActivity fail; since no
		// viewer is registered, the screen must fall back to the install dialog.
		shadowOf(activity.getApplication()).checkActivities(true);
		tapPdfEntry();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(activity.getString(R.string.ask_to_install_adobe_reader), shadowOf(dialog).getMessage().toString());

		// no market app: says so
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(activity.getString(R.string.market_not_installed), ShadowToast.getTextOfLatestToast());

		// Registers a market app for the reader's market link, so a second tap and accept opens
		// that link.
		Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.adobe.reader"));
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(market, resolver("com.android.vending"));
		tapPdfEntry();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(market.getData(), shadowOf(activity).getNextStartedActivity().getData());
	}

	@Test
	public void declinedAdobeReaderDismissesTheDialog()
	{
		shadowOf(activity.getApplication()).checkActivities(true);
		tapPdfEntry();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Declining closes the dialog and starts no activity.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
