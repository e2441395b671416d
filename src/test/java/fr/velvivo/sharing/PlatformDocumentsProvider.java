package fr.velvivo.sharing;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsProvider;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Robolectric's ContentResolver hands a query to a provider in the pre-Android-O form, which every
 * DocumentsProvider refuses; the platform packs it into a query Bundle first, as this does
 * (robolectric.properties installs it).
 */
@Implements(DocumentsProvider.class)
public class PlatformDocumentsProvider {
    @RealObject private DocumentsProvider realProvider;

    @Implementation
    protected Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return realProvider.query(uri, projection,
            ContentResolver.createSqlQueryBundle(selection, selectionArgs, sortOrder), null);
    }
}
