/*
 * Part of the stand-in for the system's document storage: on a phone, the content resolver turns a
 * query with selection arguments into the Bundle form before it reaches a documents provider.
 * Robolectric's resolver hands the old form on, which DocumentsProvider refuses, so this shadow
 * (named in robolectric.properties) does that conversion.
 */
package jp.norrilor.trl.stubs;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsProvider;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(DocumentsProvider.class)
public class ShadowDocumentsProvider {
    @RealObject private DocumentsProvider mProvider;

    @Implementation
    protected Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return mProvider.query(uri, projection, ContentResolver.createSqlQueryBundle(selection, selectionArgs, sortOrder), null);
    }
}
