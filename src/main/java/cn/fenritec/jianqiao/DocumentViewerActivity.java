package cn.fenritec.jianqiao;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** In-app viewer: a full-screen Markdown table from a chat bubble, or a downloaded attachment. */
public class DocumentViewerActivity extends Activity {
    private static final String EXTRA_TITLE = "title";
    private static final String EXTRA_TABLE = "table_markdown";
    private static final String EXTRA_PATH = "path";
    private static final String EXTRA_KIND = "kind";

    public static void openMarkdownTable(Context ctx, String title, String rawMarkdown) {
        ctx.startActivity(new Intent(ctx, DocumentViewerActivity.class)
                .putExtra(EXTRA_TITLE, title).putExtra(EXTRA_TABLE, rawMarkdown));
    }

    public static void open(Context ctx, File file, String name, String mime) {
        int kind = DocFormat.detect(name, mime);
        if (kind == DocFormat.KIND_UNSUPPORTED) {
            FileDownloader.openLocalFileWithSystemApp(ctx, file.getName(), mime);
            return;
        }
        ctx.startActivity(new Intent(ctx, DocumentViewerActivity.class).putExtra(EXTRA_TITLE, name)
                .putExtra(EXTRA_PATH, file.getAbsolutePath()).putExtra(EXTRA_KIND, kind));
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
            for (MarkdownTableParser.Block b : MarkdownTableParser.INSTANCE.parse(table)) {
                if (b instanceof MarkdownTableParser.TableBlock) {
                    MarkdownTableParser.TableBlock tb = (MarkdownTableParser.TableBlock) b;
                    root.addView(MarkdownTableViewBuilder.buildFullscreenTableView(this, tb, theme));
                    root.addView(MarkdownTableViewBuilder.buildFloatingBackButton(this, theme,
                            MarkdownTableParser.resolveFullscreenConfig(table), v -> finish()));
                    break;
                }
            }
            setContentView(root);
            return;
        }
        File file = new File(in.getStringExtra(EXTRA_PATH));
        if (in.getIntExtra(EXTRA_KIND, DocFormat.KIND_UNSUPPORTED) == DocFormat.KIND_IMAGE) {
            android.graphics.BitmapFactory.Options o = new android.graphics.BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            android.graphics.BitmapFactory.decodeFile(file.getPath(), o);
            ZoomableImageView image = new ZoomableImageView(this);
            image.setOriginalImageSource(file, o.outWidth, o.outHeight, 0);
            image.setImageBitmap(android.graphics.BitmapFactory.decodeFile(file.getPath()));
            setContentView(image);
            return;
        }
        TextView text = new TextView(this);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(text);
        setContentView(scroll);
        try {
            MarkdownRenderer.renderMarkdownDocument(text,
                    new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8), theme);
        } catch (Exception e) {
            text.setText("文件无法打开：" + e.getMessage());
        }
    }
}
