/*
 * Serves app files to other apps through content URIs under one authority, mapping each URI to a
 * file in either the downloads directory or the camera-captures cache directory. The two static
 * builders make the URIs. query, getType, openFile and delete all parse the URI path segments with
 * MediaPickerHelper.parseProviderRoute, and resolveTarget turns the route into a File below the
 * matching root. A route that is not writable only allows reads, and insert and update always
 * throw.
 */
package cn.fenritec.jianqiao;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

public final class AttachmentContentProvider extends ContentProvider {
    public static final String AUTHORITY = "cn.fenritec.jianqiao.fileprovider";
    public static final String CAMERA_PATH_SEGMENT = "camera";

    public static Uri uriForFile(String fileName) {
        return new Uri.Builder()
                .scheme(android.content.ContentResolver.SCHEME_CONTENT)
                .authority(AUTHORITY)
                .appendPath(fileName)
                .build();
    }

    public static Uri uriForCameraCapture(String fileName) {
        return new Uri.Builder()
                .scheme(android.content.ContentResolver.SCHEME_CONTENT)
                .authority(AUTHORITY)
                .appendPath(CAMERA_PATH_SEGMENT)
                .appendPath(fileName)
                .build();
    }

    /**
     * Prefers the app-specific external Downloads directory; getExternalFilesDir returns null when
     * external storage is unavailable, so it falls back to files/downloads in internal storage.
     * The directory is returned even if mkdirs fails.
     */
    public static File downloadsRoot(Context context) {
        File baseDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (baseDir == null) {
            baseDir = new File(context.getFilesDir(), "downloads");
        }
        if (!baseDir.exists()) {
            baseDir.mkdirs();
        }
        return baseDir;
    }

    public static File cameraCapturesRoot(Context context) {
        // The cache directory can be cleared by the system, so captures kept here are temporary.
        File cameraRoot = new File(context.getApplicationContext().getCacheDir(), "camera_captures");
        if (!cameraRoot.exists()) {
            cameraRoot.mkdirs();
        }
        return cameraRoot;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        try {
            // Passing true means a camera file that has not been written yet may still resolve, so
            // its row reports size 0 through the isFile check below.
            ResolvedTarget target = resolveTarget(uri, true);
            File file = target.file;
            String[] columns = projection;
            if (columns == null || columns.length <= 0) {
                columns = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
            }
            MatrixCursor cursor = new MatrixCursor(columns, 1);
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                if (OpenableColumns.DISPLAY_NAME.equals(columns[i])) {
                    row[i] = AttachmentShareHelper.resolveProviderDisplayName(file.getName(), null);
                } else if (OpenableColumns.SIZE.equals(columns[i])) {
                    row[i] = file.isFile() ? file.length() : 0L;
                }
            }
            cursor.addRow(row);
            return cursor;
        } catch (FileNotFoundException ignored) {
            return null;
        }
    }

    @Override
    public String getType(Uri uri) {
        // A null URI gets the generic binary type rather than an exception.
        if (uri == null) {
            return "application/octet-stream";
        }
        MediaPickerHelper.ProviderRoute route = MediaPickerHelper.parseProviderRoute(uri.getPathSegments());
        if (route != null && route.getKind() == MediaPickerHelper.ProviderRouteKind.CAMERA) {
            // For camera routes image/jpeg is passed as the fallback when the name gives no type.
            return AttachmentShareHelper.resolveShareMimeType(route.getFileName(), "image/jpeg");
        }
        String fileName = uri.getLastPathSegment();
        return AttachmentShareHelper.resolveShareMimeType(fileName == null ? "" : fileName, null);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        boolean writeMode = MediaPickerHelper.isWriteMode(mode);
        ResolvedTarget target = resolveTarget(uri, writeMode);
        if (!target.route.getWritable()) {
            if (writeMode) {
                throw new FileNotFoundException("read-only route");
            }
            return ParcelFileDescriptor.open(target.file, ParcelFileDescriptor.MODE_READ_ONLY);
        }
        String trimmedMode = mode == null || mode.trim().isEmpty() ? "r" : mode.trim();
        int parcelMode = ParcelFileDescriptor.parseMode(trimmedMode);
        if (writeMode) {
            // Adds MODE_CREATE and makes missing parent directories so a capture target that does
            // not exist yet can be opened for writing.
            parcelMode |= ParcelFileDescriptor.MODE_CREATE;
            File parent = target.file.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
        }
        return ParcelFileDescriptor.open(target.file, parcelMode);
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        throw new UnsupportedOperationException("read-only provider");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        try {
            ResolvedTarget target = resolveTarget(uri, true);
            if (!target.route.getWritable()) {
                throw new UnsupportedOperationException("read-only provider");
            }
            return target.file.isFile() && target.file.delete() ? 1 : 0;
        } catch (FileNotFoundException ignored) {
            return 0;
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only provider");
    }

    /**
     * Throws FileNotFoundException when the context is missing, the URI is null or the route
     * cannot be parsed. query and delete turn that into null or 0, and openFile passes it on to
     * the caller.
     */
    private ResolvedTarget resolveTarget(Uri uri, boolean writeMode) throws FileNotFoundException {
        Context context = getContext();
        if (context == null || uri == null) {
            throw new FileNotFoundException("invalid context or uri");
        }
        MediaPickerHelper.ProviderRoute route = MediaPickerHelper.parseProviderRoute(uri.getPathSegments());
        if (route == null) {
            throw new FileNotFoundException("invalid provider route");
        }

        File baseDir = route.getKind() == MediaPickerHelper.ProviderRouteKind.CAMERA
                ? cameraCapturesRoot(context)
                : downloadsRoot(context);
        // Camera writes may target a file that does not exist yet; everything else must already exist.
        boolean requireExisting = route.getKind() == MediaPickerHelper.ProviderRouteKind.DOWNLOADS || !writeMode;
        // A null result means the name could not be resolved below baseDir under the
        // requireExisting rule.
        File file = MediaPickerHelper.resolveSafeChildFile(baseDir, route.getFileName(), requireExisting);
        if (file == null) {
            throw new FileNotFoundException("file not accessible");
        }
        return new ResolvedTarget(route, file);
    }

    /**
     * Keeps the parsed route next to its file so callers can check getWritable without parsing the
     * URI again.
     */
    private static final class ResolvedTarget {
        final MediaPickerHelper.ProviderRoute route;
        final File file;

        ResolvedTarget(MediaPickerHelper.ProviderRoute route, File file) {
            this.route = route;
            this.file = file;
        }
    }
}
