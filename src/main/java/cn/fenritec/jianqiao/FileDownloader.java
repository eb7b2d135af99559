/*
 * Downloads attachment URLs over HTTP into an app-private downloads directory, copies files into
 * the shared Downloads collection, and opens local files through a chooser. The directory comes
 * from AttachmentContentProvider.downloadsRoot, and every method here reads or writes its top
 * level. downloadToCache first checks that directory with getCachedAttachmentFile and only goes to
 * the network on a miss. It streams into a ".part" file and renames it on success. downloadAndOpen
 * writes straight to the sanitized file name, copies the file to public Downloads, then opens it
 * on the main thread. Network work runs on a shared two-thread pool, and UI feedback is posted to
 * the main looper.
 */
package cn.fenritec.jianqiao;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** 附件下载:本地缓存、保存到系统下载目录并用系统应用打开。 */
public final class FileDownloader {

    /**
     * At most two downloads run at once; further requests queue until a thread frees up.
     */
    private static final ExecutorService POOL = Executors.newFixedThreadPool(2);
    /**
     * Bound to the main looper so toasts and activity starts can be issued from pool threads.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * For network results both methods run on a pool thread; for a cache hit they run
     * synchronously on the thread that called downloadToCache.
     */
    public interface CacheCallback {
        /**
         * fromCache is true only when an existing local file was reported without any network
         * request.
         */
        void onSuccess(File localFile, String fileName, String mimeType, boolean fromCache);
        void onError(String message);
    }

    private FileDownloader() {}

    /** 按下载链接查找本地缓存文件;找不到已下载的文件时返回预期的缓存路径。 */
    public static File getCachedAttachmentFile(Context context, String downloadUrl, String fileName) {
        File cached = null;
        // Returns null only when context is missing or the URL is blank; otherwise a File is
        // always returned, even if nothing exists at that path.
        if (context != null && downloadUrl != null && !downloadUrl.trim().isEmpty()) {
            // With no Content-Disposition available, a blank fileName falls back to the URL's last
            // path segment, or to a time-based name that will not match earlier downloads.
            String resolvedName = pickFileName(fileName, null, downloadUrl);
            File downloadsRoot = AttachmentContentProvider.downloadsRoot(context);
            cached = new File(downloadsRoot, DocFormat.cacheFileName(downloadUrl, resolvedName));
            // An empty file counts as a miss, so a zero-byte leftover never satisfies the cache.
            if (cached.isFile() && cached.length() > 0L) {
                return cached;
            }
            // The prefix depends only on the URL, so a cached file can match even when its name
            // part differs from resolvedName, for example when the server supplied the name.
            String cachePrefix = DocFormat.cacheFilePrefix(downloadUrl);
            File[] children = downloadsRoot.listFiles();
            if (children != null) {
                for (File child : children) {
                    String name = child.getName();
                    // In-progress ".part" files are skipped, so an unfinished download is never
                    // returned as cached.
                    if (child.isFile() && child.length() > 0L && name.startsWith(cachePrefix)
                            && !name.endsWith(".part")) {
                        return child;
                    }
                }
            }
            // Nothing found: the expected path is returned anyway, and callers must check isFile
            // and length themselves.
            return cached;
        }
        return null;
    }

    public static void downloadToCache(Context context, String downloadUrl, String preferredFileName,
                                       String mimeHint, CacheCallback callback) {
        // A blank URL fails synchronously on the caller's thread, before any cache lookup.
        if (downloadUrl == null || downloadUrl.trim().isEmpty()) {
            if (callback != null) callback.onError("附件链接不可用");
            return;
        }
        // 已下载过 -> 直接用本地缓存上报(不再请求网络)
        File cached = getCachedAttachmentFile(context, downloadUrl, preferredFileName);
        // 优先用消息里给出的文件名。
        String displayName = pickFileName(preferredFileName, null, downloadUrl);
        // Used only for a cache hit; unlike the network path, this name is not passed through
        // sanitizeFileName.
        String displayMime = AppState.resolveMimeType(displayName, mimeHint);
        if (cached != null && cached.isFile() && cached.length() > 0L) {
            if (callback != null) callback.onSuccess(cached, displayName, displayMime, true);
            return;
        }
        // Everything below runs on a pool thread, and both callback methods are invoked from that
        // thread.
        POOL.execute(() -> {
            HttpURLConnection connection = null;
            File tempFile = null;
            try {
                connection = (HttpURLConnection) new URL(downloadUrl).openConnection();
                connection.setRequestMethod("GET");
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(60000);
                connection.setInstanceFollowRedirects(true);
                ApiClient.applyAuthHeaders(context, connection);
                connection.setRequestProperty("User-Agent", "WebChatAndroid/2.0");
                int status = connection.getResponseCode();
                // Only 2xx counts as success, so a 304 or a 404 is reported as an error. The early
                // return still disconnects in the finally block.
                if (status < 200 || status >= 300) {
                    if (callback != null) callback.onError("文件下载失败（HTTP " + status + "）");
                    return;
                }
                // 文件名:优先传入,其次 Content-Disposition,再退到 URL 尾段。
                String finalFileName = sanitizeFileName(pickFileName(
                        preferredFileName, connection.getHeaderField("Content-Disposition"), downloadUrl));
                String finalMime = AppState.resolveMimeType(finalFileName,
                        (mimeHint == null || mimeHint.isEmpty()) ? connection.getContentType() : mimeHint);
                File downloadsRoot = AttachmentContentProvider.downloadsRoot(context);
                String cacheName = DocFormat.cacheFileName(downloadUrl, finalFileName);
                File localFile = new File(downloadsRoot, cacheName);
                // Data goes to a sibling ".part" file of its own first, so the final cache name only
                // appears once the body is complete and two downloads of one link never share it.
                tempFile = File.createTempFile(cacheName, ".part", downloadsRoot);
                try (InputStream input = connection.getInputStream();
                     FileOutputStream output = new FileOutputStream(tempFile)) {
                    byte[] buffer = new byte[16 * 1024];
                    int read;
                    // read returns -1 at end of stream, which ends the loop.
                    while ((read = input.read(buffer)) > 0) {
                        output.write(buffer, 0, read);
                    }
                    output.flush();
                }
                // Any previous copy under the same cache name is removed before the rename takes
                // its place.
                if (localFile.exists()) {
                    localFile.delete();
                }
                if (!tempFile.renameTo(localFile)) {
                    throw new IOException("保存缓存文件失败");
                }
                // Clearing the reference keeps the catch block from deleting the finished file if
                // the callback itself throws.
                tempFile = null;
                if (callback != null) callback.onSuccess(localFile, finalFileName, finalMime, false);
            } catch (Throwable throwable) {
                if (tempFile != null && tempFile.exists()) {
                    tempFile.delete();
                }
                if (callback != null) {
                    String msg = throwable.getMessage();
                    callback.onError("下载失败：" + (msg != null ? msg : "网络异常"));
                }
            } finally {
                if (connection != null) connection.disconnect();
            }
        });
    }

    /** 文件下载缓存总大小(字节)。 */
    public static long getCacheSizeBytes(Context context) {
        // A null context yields 0 rather than an exception.
        if (context == null) {
            return 0L;
        }
        long total = 0L;
        File[] files = AttachmentContentProvider.downloadsRoot(context).listFiles();
        if (files != null) {
            for (File file : files) {
                // Only top-level regular files are summed, and ".part" files of running downloads
                // are included.
                if (file != null && file.isFile()) {
                    total += file.length();
                }
            }
        }
        return total;
    }

    /** 清除所有文件下载缓存，返回删除的文件个数。 */
    public static int clearCache(Context context) {
        if (context == null) {
            return 0;
        }
        int deleted = 0;
        File[] files = AttachmentContentProvider.downloadsRoot(context).listFiles();
        if (files != null) {
            for (File file : files) {
                // Counts only files whose delete succeeded. ".part" files of downloads still in
                // progress are deleted too.
                if (file != null && file.isFile() && file.delete()) {
                    deleted++;
                }
            }
        }
        return deleted;
    }

    public static boolean exportCachedToPublicDownloads(
            Context context, File localFile, String fileName, String mimeType) {
        // Short-circuits to false for a null context or a missing file, and on platforms where
        // saveToPublicDownloads does nothing.
        return context != null && localFile != null && localFile.isFile()
                && saveToPublicDownloads(context, localFile, sanitizeFileName(fileName), mimeType);
    }

    /** 已是本地缓存时直接用系统应用打开(不用下载)。 */
    public static void openLocalFileWithSystemApp(Context context, String localFileName, String mimeType) {
        // localFileName is a name handed to AttachmentContentProvider.uriForFile, not a full path.
        openWithSystemApp(context, localFileName, mimeType);
    }

    /** @param openAfterDownload true=下载后打开;false=仅下载到系统下载。 */
    public static void downloadAndOpen(Context context, String downloadUrl, String preferredFileName,
                                       String mimeHint, boolean openAfterDownload) {
        // A blank URL is silently ignored, with no toast.
        if (downloadUrl == null || downloadUrl.trim().isEmpty()) return;
        // The toast is posted to the main looper, so this works from any thread.
        showToast(context, openAfterDownload ? "正在打开文件..." : "正在下载文件...");
        POOL.execute(() -> {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(downloadUrl).openConnection();
                connection.setRequestMethod("GET");
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(60000);
                connection.setInstanceFollowRedirects(true);
                ApiClient.applyAuthHeaders(context, connection);
                connection.setRequestProperty("User-Agent", "WebChatAndroid/2.0");
                int status = connection.getResponseCode();
                if (status < 200 || status >= 300) {
                    showToast(context, "文件下载失败（HTTP " + status + "）");
                    return;
                }
                // 文件名:优先传入,其次 Content-Disposition,再退到 URL 尾段。
                String finalFileName = sanitizeFileName(pickFileName(
                        preferredFileName, connection.getHeaderField("Content-Disposition"), downloadUrl));
                String finalMime = AppState.resolveMimeType(finalFileName,
                        (mimeHint == null || mimeHint.isEmpty()) ? connection.getContentType() : mimeHint);

                File downloadsRoot = AttachmentContentProvider.downloadsRoot(context);
                // Unlike downloadToCache there is no ".part" step; the body is written straight to
                // the sanitized name, replacing any same-named file in the directory.
                File localFile = new File(downloadsRoot, finalFileName);
                try (InputStream input = connection.getInputStream();
                     FileOutputStream output = new FileOutputStream(localFile)) {
                    byte[] buffer = new byte[16 * 1024];
                    int read;
                    while ((read = input.read(buffer)) > 0) {
                        output.write(buffer, 0, read);
                    }
                    output.flush();
                }

                // Below Android Q this is always false, so only the private copy exists and the
                // toast falls back to the shorter message.
                boolean publicSaved = saveToPublicDownloads(context, localFile, finalFileName, finalMime);
                if (openAfterDownload) {
                    // Opening needs the main thread, so the toast and the chooser launch are
                    // posted together; the save toast comes first.
                    MAIN.post(() -> {
                        if (publicSaved) {
                            android.widget.Toast.makeText(context,
                                    "已保存到 下载/舰桥/" + finalFileName,
                                    android.widget.Toast.LENGTH_SHORT).show();
                        }
                        openWithSystemApp(context, finalFileName, finalMime);
                    });
                } else {
                    showToast(context, publicSaved
                            ? "已下载到 系统下载/舰桥/" + finalFileName
                            : "已下载：" + finalFileName);
                }
            } catch (Exception ex) {
                showToast(context, "下载失败：" + (ex.getMessage() != null ? ex.getMessage() : "网络异常"));
            } finally {
                if (connection != null) connection.disconnect();
            }
        });
    }

    private static boolean saveToPublicDownloads(
            Context context, File localFile, String fileName, String mimeType) {
        // The RELATIVE_PATH and IS_PENDING columns used below require Android Q, so earlier
        // versions skip the public copy.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return false;
        }
        ContentResolver resolver = context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        // A wildcard type is replaced with a concrete generic binary type before the row is
        // created.
        values.put(MediaStore.MediaColumns.MIME_TYPE, "*/*".equals(mimeType) ? "application/octet-stream" : mimeType);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/舰桥");
        // The row stays pending and hidden from other apps while its bytes are written; it is
        // published by the update at the end.
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        Uri target = null;
        try {
            target = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
            if (target == null) {
                return false;
            }
            try (InputStream input = new FileInputStream(localFile);
                 OutputStream output = resolver.openOutputStream(target)) {
                // No stream means nothing can be written, so the new row is removed to avoid
                // leaving an empty pending entry.
                if (output == null) {
                    resolver.delete(target, null, null);
                    return false;
                }
                byte[] buffer = new byte[16 * 1024];
                int read;
                while ((read = input.read(buffer)) > 0) {
                    output.write(buffer, 0, read);
                }
                output.flush();
            }
            values.clear();
            // Only the pending flag is sent in this update, which leaves the name, type and path
            // set at insert time untouched.
            values.put(MediaStore.MediaColumns.IS_PENDING, 0);
            resolver.update(target, values, null, null);
            return true;
        } catch (Exception ignored) {
            if (target != null) {
                try {
                    resolver.delete(target, null, null);
                } catch (Exception ignoredDelete) {
                }
            }
            return false;
        }
    }

    private static void openWithSystemApp(Context context, String localFileName, String mimeType) {
        Uri contentUri = AttachmentContentProvider.uriForFile(localFileName);
        String openMime = AttachmentShareHelper.resolveShareMimeType(localFileName, mimeType);
        String displayName = AttachmentShareHelper.resolveProviderDisplayName(localFileName, openMime);
        Intent view = new Intent(Intent.ACTION_VIEW);
        view.setDataAndType(contentUri, openMime);
        // ClipData plus FLAG_GRANT_READ_URI_PERMISSION lets the chosen app read the provider URI;
        // NEW_TASK allows starting from a non-activity context.
        view.setClipData(ClipData.newRawUri(displayName, contentUri));
        view.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            Intent chooser = Intent.createChooser(view, "打开文件：" + displayName);
            // The same flags go on the chooser intent as well as the inner intent, so the grant
            // and task rules also apply at the chooser level.
            chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(chooser);
        } catch (ActivityNotFoundException e) {
            try {
                Intent fallback = new Intent(Intent.ACTION_VIEW);
                fallback.setDataAndType(contentUri, "*/*");
                fallback.setClipData(ClipData.newRawUri(displayName, contentUri));
                fallback.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                Intent chooser = Intent.createChooser(fallback, "选择打开方式：" + displayName);
                chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(chooser);
            } catch (Exception ignored) {
                // The toast is shown directly, so this path expects to run on the main thread, as
                // it does when posted from downloadAndOpen.
                Toast.makeText(context,
                        "未找到可打开此文件的应用，文件已保存在 下载/舰桥",
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    /** 文件名:优先传入的名称；再退到 Content-Disposition；最后退到 URL 尾段。 */
    private static String pickFileName(String preferredFileName, String contentDisposition, String downloadUrl) {
        // A caller-supplied name always wins, even over the server's header.
        if (preferredFileName != null && !preferredFileName.trim().isEmpty()) {
            return preferredFileName.trim();
        }
        if (contentDisposition != null) {
            String lower = contentDisposition.toLowerCase();
            // The header is searched in lower case, while the value is cut from the original
            // string at the same index, so the match ignores case but the name keeps its case.
            // Example: "attachment; filename*=UTF-8''report%20v2.pdf" yields "report v2.pdf".
            int index = lower.indexOf("filename*=utf-8''");
            if (index >= 0) {
                String raw = contentDisposition.substring(index + "filename*=utf-8''".length());
                int end = raw.indexOf(';');
                if (end >= 0) {
                    raw = raw.substring(0, end);
                }
                try {
                    // If decoding fails or yields an empty string, the plain filename= form is
                    // tried next.
                    String decoded = URLDecoder.decode(raw.trim(), StandardCharsets.UTF_8.name());
                    if (!decoded.isEmpty()) {
                        return decoded;
                    }
                } catch (Exception ignored) {
                }
            }
            // This does not match the starred form, because "*" sits between "filename" and "=".
            // Example: filename="a.txt"; size=3 gives a.txt once quotes and the trailing parameter
            // are removed.
            index = lower.indexOf("filename=");
            if (index >= 0) {
                String raw = contentDisposition.substring(index + "filename=".length()).trim();
                int end = raw.indexOf(';');
                if (end >= 0) {
                    raw = raw.substring(0, end);
                }
                raw = raw.replace("\"", "").trim();
                if (!raw.isEmpty()) {
                    return raw;
                }
            }
        }
        try {
            java.net.URL parsed = new java.net.URL(downloadUrl);
            String path = parsed.getPath();
            int slash = path.lastIndexOf('/');
            if (slash >= 0 && slash + 1 < path.length()) {
                String tail = URLDecoder.decode(path.substring(slash + 1), StandardCharsets.UTF_8.name());
                if (!tail.isEmpty()) {
                    return tail;
                }
            }
        } catch (Exception ignored) {
        }
        // The last resort is time-based, so two calls give different names and never hit an
        // earlier cache entry.
        return "attachment_" + System.currentTimeMillis();
    }

    private static String sanitizeFileName(String fileName) {
        String name = fileName == null ? "" : fileName.trim();
        // Separators and ".." are flattened so the name stays inside the downloads directory.
        // Example: "../x/y.txt" becomes ".._x_y.txt", then "__x_y.txt".
        name = name.replace('\\', '_').replace('/', '_').replace("..", "_");
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < name.length(); i++) {
            char ch = name.charAt(i);
            // Control characters and the characters : * ? " < > | each become "_". Example:
            // "a:b?.txt" becomes "a_b_.txt".
            if (ch < 32 || ch == ':' || ch == '*' || ch == '?' || ch == '"'
                    || ch == '<' || ch == '>' || ch == '|') {
                out.append('_');
            } else {
                out.append(ch);
            }
        }
        String safe = out.toString().trim();
        // An empty result or a lone "." is replaced with a time-based name, so the result is never
        // empty.
        return safe.isEmpty() || ".".equals(safe) ? "file_" + System.currentTimeMillis() : safe;
    }

    private static void showToast(Context context, String text) {
        // Posting through MAIN lets pool threads show toasts; the text appears only once the main
        // looper runs the posted task.
        MAIN.post(() -> Toast.makeText(context, text, Toast.LENGTH_SHORT).show());
    }
}
