/*
 * Shows either a Markdown table full screen or a downloaded file inside the app, depending on the
 * extras that openMarkdownTable or open put on the intent. open classifies the file with
 * DocFormat.detect and hands unsupported kinds to another app without starting this activity. When
 * the table extra is present, onCreate shows only the table with a floating back button. Otherwise
 * it stores path, title and MIME type in fields, adds a title bar with a menu button, and fills
 * the rest from buildContent. Any exception there becomes an error text. buildContent, buildVideo
 * and showMoreMenu read those fields, so they work only in file mode.
 */
package cn.fenritec.jianqiao;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.media.ExifInterface;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** In-app viewer: a full-screen Markdown table from a chat bubble, or a downloaded attachment. */
public class DocumentViewerActivity extends Activity {
    /**
     * Keys shared by the two static launchers and onCreate.
     */
    private static final String EXTRA_TITLE = "title";
    private static final String EXTRA_TABLE = "table_markdown";
    private static final String EXTRA_PATH = "path";
    private static final String EXTRA_KIND = "kind";
    private static final String EXTRA_MIME = "mime";
    /**
     * Set only in file mode; in table mode they stay null.
     */
    private File file;
    private String name;
    private String mime;

    /**
     * The table extra's presence is what makes onCreate choose table mode.
     */
    public static void openMarkdownTable(Context ctx, String title, String rawMarkdown) {
        ctx.startActivity(new Intent(ctx, DocumentViewerActivity.class)
                .putExtra(EXTRA_TITLE, title).putExtra(EXTRA_TABLE, rawMarkdown));
    }

    public static void open(Context ctx, File file, String name, String mime) {
        // An unsupported kind goes straight to the system app and no viewer is started.
        int kind = DocFormat.detect(name, mime);
        if (kind == DocFormat.KIND_UNSUPPORTED) {
            FileDownloader.openLocalFileWithSystemApp(ctx, file.getName(), mime);
            return;
        }
        ctx.startActivity(new Intent(ctx, DocumentViewerActivity.class).putExtra(EXTRA_TITLE, name)
                .putExtra(EXTRA_PATH, file.getAbsolutePath()).putExtra(EXTRA_KIND, kind).putExtra(EXTRA_MIME, mime));
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        UiTheme theme = new UiTheme(false);
        Intent in = getIntent();
        setTitle(in.getStringExtra(EXTRA_TITLE));
        String table = in.getStringExtra(EXTRA_TABLE);
        if (table != null) {
            FrameLayout root = new FrameLayout(this);
            // Only the first table block is shown. With no table the screen is an empty
            // FrameLayout.
            for (MarkdownTableParser.Block b : MarkdownTableParser.INSTANCE.parse(table)) {
                if (b instanceof MarkdownTableParser.TableBlock) {
                    MarkdownTableParser.TableBlock tb = (MarkdownTableParser.TableBlock) b;
                    // The same config sizes the back button and the insets, so both follow the raw
                    // Markdown's settings.
                    MarkdownTableParser.TableFullscreenConfig config = MarkdownTableParser.resolveFullscreenConfig(table);
                    View tableView = MarkdownTableViewBuilder.buildFullscreenTableView(this, tb, theme);
                    root.addView(tableView);
                    root.addView(MarkdownTableViewBuilder.buildFloatingBackButton(this, theme, config, v -> finish()));
                    // The system bar insets are applied to the table again at each dispatch, and
                    // the insets are returned unconsumed.
                    root.setOnApplyWindowInsetsListener((v, insets) -> {
                        MarkdownTableViewBuilder.applyFullscreenTableInsets(tableView, insets.getSystemWindowInsetLeft(),
                                insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(),
                                insets.getSystemWindowInsetBottom(), config);
                        return insets;
                    });
                    break;
                }
            }
            setContentView(root);
            return;
        }
        // Without a table extra, the intent must carry a path; new File of a null path throws.
        file = new File(in.getStringExtra(EXTRA_PATH));
        name = in.getStringExtra(EXTRA_TITLE);
        mime = in.getStringExtra(EXTRA_MIME);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        LinearLayout bar = new LinearLayout(this);
        bar.setBackgroundColor(theme.bgHeader);
        TextView title = new TextView(this);
        title.setText(name);
        title.setTextColor(theme.textPrimary);
        // Zero width with weight 1 gives the title all the width the menu button leaves.
        bar.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        Button more = new Button(this);
        more.setText("更多");
        more.setOnClickListener(v -> showMoreMenu());
        bar.addView(more);
        root.addView(bar);
        View content;
        try {
            // Any failure to read or parse is shown as a message in place of the content, so the
            // bar and its menu stay usable.
            content = buildContent(in.getIntExtra(EXTRA_KIND, DocFormat.KIND_UNSUPPORTED), theme);
        } catch (Exception e) {
            TextView error = new TextView(this);
            error.setText("文件无法打开：" + e.getMessage());
            content = error;
        }
        // Zero height with weight 1 makes the content fill everything below the bar.
        root.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(root);
    }

    private View buildContent(int kind, UiTheme theme) throws Exception {
        switch (kind) {
            case DocFormat.KIND_IMAGE: {
                BitmapFactory.Options o = new BitmapFactory.Options();
                // The first decode reads only the size, so sample size and zoom data are known
                // before any pixels are loaded.
                o.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(file.getPath(), o);
                int exif = new ExifInterface(file.getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
                ZoomableImageView image = new ZoomableImageView(this);
                // The view gets the original file, full size and EXIF orientation (0 when the tag
                // is absent), while the bitmap it shows is the subsampled one.
                image.setOriginalImageSource(file, o.outWidth, o.outHeight, exif);
                BitmapFactory.Options decode = new BitmapFactory.Options();
                decode.inSampleSize = ImageZoomDecodeHelper.computeSafeSampleSize(o.outWidth, o.outHeight,
                        ImageZoomDecodeHelper.DEFAULT_MAX_DECODE_DIM, ImageZoomDecodeHelper.DEFAULT_MAX_DECODE_PIXELS);
                image.setImageBitmap(BitmapFactory.decodeFile(file.getPath(), decode));
                return image;
            }
            case DocFormat.KIND_VIDEO:
                return buildVideo();
            case DocFormat.KIND_PDF: {
                LinearLayout pages = column();
                // Each page is closed before the next is opened, as PdfRenderer allows one open
                // page at a time. Pages render at twice their size onto white, since the bitmap
                // starts transparent.
                try (PdfRenderer pdf = new PdfRenderer(
                        ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY))) {
                    for (int i = 0; i < pdf.getPageCount(); i++) {
                        try (PdfRenderer.Page page = pdf.openPage(i)) {
                            Bitmap bitmap = Bitmap.createBitmap(page.getWidth() * 2, page.getHeight() * 2,
                                    Bitmap.Config.ARGB_8888);
                            bitmap.eraseColor(Color.WHITE);
                            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                            ImageView view = new ImageView(this);
                            view.setAdjustViewBounds(true);
                            view.setImageBitmap(bitmap);
                            pages.addView(view);
                        }
                    }
                }
                return scroll(pages);
            }
            case DocFormat.KIND_DOCX: {
                LinearLayout blocks = column();
                StringBuilder markdown = new StringBuilder();
                // Text blocks build up into one Markdown string, separated by blank lines. A table
                // or image first flushes the pending text, so document order is kept. Heading
                // levels are clamped to 1 to 6: level 0 becomes "#" and level 9 becomes "######".
                // Each list level indents two spaces.
                for (DocxParser.Block b : DocxParser.parse(file).blocks) {
                    if (b.type == DocxParser.TYPE_HEADING) {
                        markdown.append("#".repeat(Math.max(1, Math.min(6, b.headingLevel)))).append(' ').append(b.text);
                    } else if (b.type == DocxParser.TYPE_LIST_ITEM) {
                        markdown.append("  ".repeat(b.listLevel)).append("- ").append(b.text);
                    } else if (b.type == DocxParser.TYPE_PARAGRAPH) {
                        markdown.append(b.bold ? "**" + b.text + "**" : b.text);
                    } else {
                        flushMarkdown(blocks, markdown, theme);
                        if (b.type == DocxParser.TYPE_TABLE && !b.tableRows.isEmpty()) {
                            blocks.addView(tableCard(b.tableRows, theme));
                        } else if (b.type == DocxParser.TYPE_IMAGE && b.imageBytes != null) {
                            ImageView image = new ImageView(this);
                            image.setAdjustViewBounds(true);
                            image.setImageBitmap(BitmapFactory.decodeByteArray(b.imageBytes, 0, b.imageBytes.length));
                            blocks.addView(image);
                        }
                        // Skips the blank-line separator, because the pending Markdown was already
                        // flushed.
                        continue;
                    }
                    markdown.append("\n\n");
                }
                // Renders text that comes after the last table or image.
                flushMarkdown(blocks, markdown, theme);
                return scroll(blocks);
            }
            case DocFormat.KIND_SPREADSHEET: {
                LinearLayout sheets = column();
                // Each sheet gets its name as a label. A sheet without rows gets only the label.
                for (XlsxParser.SheetData sheet : XlsxParser.INSTANCE.parseFile(file, name, mime).getSheets()) {
                    TextView label = new TextView(this);
                    label.setText(sheet.getName());
                    label.setTextColor(theme.textPrimary);
                    sheets.addView(label);
                    if (!sheet.getRows().isEmpty()) sheets.addView(tableCard(sheet.getRows(), theme));
                }
                return scroll(sheets);
            }
            // Every other kind is read whole as UTF-8 and rendered as Markdown.
            default: {
                TextView text = new TextView(this);
                MarkdownRenderer.renderMarkdownDocument(text,
                        new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8), theme);
                return scroll(text);
            }
        }
    }

    private LinearLayout column() {
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        return column;
    }

    private ScrollView scroll(View child) {
        ScrollView scroll = new ScrollView(this);
        scroll.addView(child);
        return scroll;
    }

    private void flushMarkdown(LinearLayout into, StringBuilder markdown, UiTheme theme) {
        // Nothing pending adds no view. The builder is cleared after rendering, so each text is
        // shown once.
        if (markdown.length() == 0) return;
        TextView text = new TextView(this);
        MarkdownRenderer.renderMarkdownDocument(text, markdown.toString(), theme);
        into.addView(text);
        markdown.setLength(0);
    }

    /** A table card for rows whose first row is the header. */
    private View tableCard(List<List<String>> rows, UiTheme theme) {
        // Every column is left-aligned, one per cell of the header row. Callers pass only
        // non-empty rows, since the header is read at index 0.
        List<MarkdownTableParser.ColumnAlign> aligns = new ArrayList<>();
        for (int i = 0; i < rows.get(0).size(); i++) aligns.add(MarkdownTableParser.ColumnAlign.LEFT);
        return MarkdownTableViewBuilder.buildInlineTableCard(this, new MarkdownTableParser.TableBlock(
                rows.get(0), aligns, rows.subList(1, rows.size()), ""), theme, false, true, null, null);
    }

    private View buildVideo() {
        LinearLayout box = column();
        VideoView video = new VideoView(this);
        video.setVideoPath(file.getPath());
        box.addView(video, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        LinearLayout controls = new LinearLayout(this);
        Button play = new Button(this);
        TextView progress = new TextView(this);
        SeekBar seek = new SeekBar(this);
        seek.setMax(VideoPlaybackHelper.DEFAULT_SEEK_MAX);
        controls.addView(play);
        controls.addView(seek, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        controls.addView(progress);
        box.addView(controls);
        // Held in an array so the lambdas below can change it.
        boolean[] completed = {false};
        // Refreshes the label, time and seek bar. Removing callbacks before reposting keeps at
        // most one pending poll, and polling stops once playback stops.
        Runnable update = new Runnable() {
            @Override public void run() {
                long pos = video.getCurrentPosition();
                long duration = video.getDuration();
                play.setText(VideoPlaybackHelper.resolvePlayButtonLabel(video.isPlaying(), completed[0]));
                progress.setText(VideoPlaybackHelper.formatProgressText(pos, duration));
                seek.setProgress(VideoPlaybackHelper.positionToSeekProgress(pos, duration, VideoPlaybackHelper.DEFAULT_SEEK_MAX));
                box.removeCallbacks(this);
                if (video.isPlaying()) box.postDelayed(this, VideoPlaybackHelper.PROGRESS_POLL_INTERVAL_MS);
            }
        };
        play.setOnClickListener(v -> {
            if (video.isPlaying()) {
                video.pause();
            } else {
                // Starting again clears the finished state, so the label leaves its completed
                // form.
                completed[0] = false;
                video.start();
            }
            update.run();
        });
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar bar, int value, boolean fromUser) {
                // Only user drags seek the video. The setProgress calls from update arrive with
                // fromUser false and do not seek.
                if (fromUser) video.seekTo((int) VideoPlaybackHelper.seekProgressToPositionMs(value, video.getDuration(),
                        VideoPlaybackHelper.DEFAULT_SEEK_MAX));
            }
            @Override public void onStartTrackingTouch(SeekBar bar) {
            }
            @Override public void onStopTrackingTouch(SeekBar bar) {
                update.run();
            }
        });
        video.setOnPreparedListener(mp -> update.run());
        video.setOnCompletionListener(mp -> {
            completed[0] = true;
            update.run();
        });
        // Shows the error in the progress text and adds a button to open the file elsewhere.
        // Returning true marks the error as handled by this listener.
        video.setOnErrorListener((mp, what, extra) -> {
            progress.setText(VideoPlaybackHelper.formatPlaybackErrorMessage(what, extra));
            Button other = new Button(this);
            other.setText("其他应用打开");
            other.setOnClickListener(v -> FileDownloader.openLocalFileWithSystemApp(this, file.getName(), mime));
            box.addView(other);
            return true;
        });
        // Sets the first label and progress before the video is prepared.
        update.run();
        return box;
    }

    private void showMoreMenu() {
        AttachmentShareHelper.MoreMenuSpec spec = AttachmentShareHelper.resolveMoreMenuSpec(name, mime);
        // The same list builds the dialog and maps the clicked index back to its item. Share is
        // always first; the other items depend on the spec.
        List<String> items = new ArrayList<>();
        items.add("分享");
        if (spec.getShowSaveToGallery()) items.add("保存到相册");
        if (spec.getShowSaveToDownloads()) items.add("保存到下载");
        if (spec.getShowOpenWithOtherApp()) items.add("其他应用打开");
        new AlertDialog.Builder(this).setItems(items.toArray(new String[0]), (d, which) -> {
            String item = items.get(which);
            AttachmentShareHelper.ExportResult result;
            if (item.equals("分享")) {
                File prepared = AttachmentShareHelper.prepareShareableFile(this, file, name, mime);
                // Shares the prepared copy when one is returned, else the original file.
                result = AttachmentShareHelper.launchPreparedShare(this, prepared != null ? prepared : file, name, mime);
            } else if (item.equals("保存到相册")) {
                result = AttachmentShareHelper.saveToSystemGallery(this, file, name, mime);
            } else if (item.equals("保存到下载")) {
                result = AttachmentShareHelper.saveToPublicDownloads(this, file, name, mime);
            } else {
                // Opening in another app returns early, because it gives no result to show.
                FileDownloader.openLocalFileWithSystemApp(this, file.getName(), mime);
                return;
            }
            // A toast appears only when the result carries a message.
            if (!result.getMessage().isEmpty()) Toast.makeText(this, result.getMessage(), Toast.LENGTH_SHORT).show();
        }).show();
    }
}
