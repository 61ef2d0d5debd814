/*
 * Read-only content provider that exposes bundled assets through openAssetFile; query and insert
 * return null, and delete and update return zero, changing nothing.
 */
package com.norsafen.tadarusalquran;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Serves the files in the assets folder, e.g.
 * content://com.norsafen.tadarusalquran.provider.PDFAssetProvider/file.pdf
 */
public class PDFAssetProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        try {
            // Only the last path segment is used as the asset name, so any folders in the URI path
            // are ignored; openFd works only for assets stored uncompressed and otherwise throws.
            return getContext().getAssets().openFd(uri.getLastPathSegment());
        } catch (IOException e) {
            // Any open failure is rethrown as the FileNotFoundException that openAssetFile
            // declares, carrying the URI.
            throw new FileNotFoundException(uri.toString());
        }
    }

    @Override
    public String getType(Uri uri) {
        // Every URI reports the PDF type, whatever file it names.
        return "application/pdf";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
