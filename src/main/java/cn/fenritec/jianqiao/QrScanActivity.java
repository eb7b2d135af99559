/*
 * Runs a login-by-QR flow: a camera preview feeds frames to a background decoder, or the user can
 * pick an image from the gallery, and the first decoded text that parses as a login id is verified
 * with the server. If verification succeeds, the screen swaps from the scanner stage to a
 * confirmation card, where approving or cancelling sends one more request and closes the activity.
 * Camera opening depends on three things that can arrive in any order: permission, an available
 * preview surface, and resume. The two atomic flags keep camera frames from piling up on the
 * decoder and let only one decoded result proceed at a time.
 */
package cn.fenritec.jianqiao;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public final class QrScanActivity extends Activity {
    /**
     * Intent extra holding the role string ("admin" or "user") that is passed unchanged to the
     * scan request.
     */
    public static final String EXTRA_AS_ROLE = "qr_extra_as_role";

    /**
     * Request codes that tell the camera-permission callback and the gallery-picker result apart
     * from other requests.
     */
    private static final int REQ_CAMERA_PERM = 2001;
    private static final int REQ_PICK_QR_IMAGE = 2002;

    /**
     * Background work posts UI changes through this main-looper handler; onDestroy clears its
     * queue, which drops any pending delayed unlocks.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * A single worker runs camera-frame and gallery decodes one after another, so a gallery decode
     * waits behind any camera frame already in progress.
     */
    private final ExecutorService decodePool = Executors.newSingleThreadExecutor();
    /**
     * A separate single thread for network calls, so a slow server reply never blocks frame
     * decoding.
     */
    private final ExecutorService ioPool = Executors.newSingleThreadExecutor();
    /**
     * True while a camera frame is being decoded; new frames are dropped until the decode task
     * clears it in its finally block.
     */
    private final AtomicBoolean decodingFrame = new AtomicBoolean(false);
    /**
     * Set by the first accepted decoded text and cleared only after a rejected QR or a failed scan
     * request, so later frames cannot start a second verification.
     */
    private final AtomicBoolean scanLocked = new AtomicBoolean(false);

    private String asRole = "";
    /**
     * surfaceReady and activeSurfaceTexture are set only by the texture listener; the camera
     * cannot open until both are set.
     */
    private boolean surfaceReady = false;
    private Camera camera;
    private SurfaceTexture activeSurfaceTexture;

    /**
     * Size of the preview surface as reported by the texture listener; zero until the surface
     * exists.
     */
    private int previewContainerWidth = 0;
    private int previewContainerHeight = 0;
    /**
     * Preview size the camera is actually using, read back after configuration; releaseCamera
     * resets it to zero, and frames are then ignored.
     */
    private int previewWidth = 0;
    private int previewHeight = 0;

    /**
     * torchSupported requires both torch and off flash modes, so the toggle can always switch
     * back.
     */
    private boolean torchSupported = false;
    private boolean torchEnabled = false;

    /**
     * Timestamps used to throttle tap-to-focus (800 ms) and decode attempts (120 ms).
     */
    private long lastManualFocusMs = 0L;
    private long lastDecodeAttemptMs = 0L;

    private UiTheme theme;
    private FrameLayout rootLayout;
    private FrameLayout scannerStage;
    private LinearLayout confirmStage;
    private TextureView previewTextureView;
    private TextView scanHintView;
    private Button torchBtn;
    private LinearLayout permDeniedBox;

    private TextView confirmDeviceBadge;
    private TextView confirmTitleView;
    private TextView confirmDeviceNameView;
    private TextView confirmAccountView;
    private TextView confirmErrorView;
    private Button confirmApproveBtn;
    private Button confirmCancelBtn;
    private ProgressBar confirmSpinner;

    /**
     * Once showConfirmStage sets this, the class never clears it, so the camera stays closed for
     * the rest of the activity's life.
     */
    private boolean inConfirmStage = false;
    /**
     * Blocks a second confirm or cancel request while one is in flight; reset only when an approve
     * request fails, so the user can retry.
     */
    private boolean confirmSubmitted = false;
    private String activeQrId = "";

    /**
     * Callers from a non-activity context such as a service or application need
     * FLAG_ACTIVITY_NEW_TASK, because Android refuses startActivity from there without it.
     */
    public static void start(Context context, boolean asAdmin) {
        Intent intent = new Intent(context, QrScanActivity.class);
        intent.putExtra(EXTRA_AS_ROLE, asAdmin ? "admin" : "user");
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing intent or a missing extra both leave asRole as an empty string, never null.
        asRole = getIntent() != null ? getIntent().getStringExtra(EXTRA_AS_ROLE) : "";
        if (asRole == null) asRole = "";
        // The confirm stage takes its colours from the system night setting, while the scanner
        // stage is always black.
        theme = new UiTheme(isSystemNightMode());

        rootLayout = new FrameLayout(this);
        rootLayout.setBackgroundColor(Color.BLACK);
        buildScannerStage();
        buildConfirmStage();
        // Both stages fill the root and are stacked; only one is visible at a time, and the
        // confirm stage starts hidden.
        rootLayout.addView(scannerStage, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        rootLayout.addView(confirmStage, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        confirmStage.setVisibility(View.GONE);

        setContentView(rootLayout);
        // Starts with dark system bars to match the black scanner background; showConfirmStage
        // switches them to follow the theme.
        applySystemBarTheme(true);
        ensureCameraPermission();
    }

    /**
     * Views added later draw on top, so the order gives preview, then viewfinder overlay, then top
     * bar and bottom hint, and finally the permission-denied box, which covers everything when
     * shown.
     */
    private void buildScannerStage() {
        scannerStage = new FrameLayout(this);
        scannerStage.setBackgroundColor(Color.BLACK);

        previewTextureView = new TextureView(this);
        previewTextureView.setSurfaceTextureListener(new PreviewTextureListener(this));
        scannerStage.addView(previewTextureView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        ViewfinderOverlayView overlay = new ViewfinderOverlayView(this);
        // The whole overlay is clickable, so tapping anywhere on the preview asks for a focus
        // pass.
        overlay.setOnClickListener(v -> triggerManualFocus());
        scannerStage.addView(overlay, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout topBar = new LinearLayout(this);
        topBar.setOrientation(LinearLayout.HORIZONTAL);
        topBar.setGravity(Gravity.CENTER_VERTICAL);
        topBar.setPadding(UiTheme.dp(this, 12), UiTheme.dp(this, 14), UiTheme.dp(this, 12), UiTheme.dp(this, 14));
        FrameLayout.LayoutParams topBarParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        topBarParams.gravity = Gravity.TOP;
        scannerStage.addView(topBar, topBarParams);

        Button backBtn = new Button(this);
        backBtn.setText("← 返回");
        backBtn.setTextSize(13);
        backBtn.setAllCaps(false);
        backBtn.setTextColor(Color.WHITE);
        backBtn.setBackground(UiTheme.rounded(Color.parseColor("#66000000"), UiTheme.dp(this, 8)));
        backBtn.setPadding(UiTheme.dp(this, 12), UiTheme.dp(this, 4), UiTheme.dp(this, 12), UiTheme.dp(this, 4));
        backBtn.setMinWidth(0);
        backBtn.setMinimumWidth(0);
        backBtn.setMinHeight(0);
        backBtn.setMinimumHeight(0);
        backBtn.setOnClickListener(v -> finish());
        topBar.addView(backBtn, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, UiTheme.dp(this, 34)));

        TextView title = new TextView(this);
        title.setText("扫一扫登录电脑端");
        title.setTextSize(17);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setTextColor(Color.WHITE);
        title.setGravity(Gravity.CENTER);
        // Width 0 with weight 1 lets the title take the space left between the back and torch
        // buttons.
        topBar.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        torchBtn = new Button(this);
        torchBtn.setText("手电筒");
        torchBtn.setTextSize(12);
        torchBtn.setAllCaps(false);
        torchBtn.setTextColor(Color.WHITE);
        torchBtn.setBackground(UiTheme.rounded(Color.parseColor("#66000000"), UiTheme.dp(this, 8)));
        torchBtn.setPadding(UiTheme.dp(this, 10), UiTheme.dp(this, 4), UiTheme.dp(this, 10), UiTheme.dp(this, 4));
        torchBtn.setMinWidth(0);
        torchBtn.setMinimumWidth(0);
        torchBtn.setMinHeight(0);
        torchBtn.setMinimumHeight(0);
        // INVISIBLE rather than GONE keeps the button's width in the bar, so the title does not
        // shift when torch support is detected.
        torchBtn.setVisibility(View.INVISIBLE);
        torchBtn.setOnClickListener(v -> toggleTorch());
        topBar.addView(torchBtn, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, UiTheme.dp(this, 34)));

        LinearLayout bottomHint = new LinearLayout(this);
        bottomHint.setOrientation(LinearLayout.VERTICAL);
        bottomHint.setGravity(Gravity.CENTER_HORIZONTAL);
        bottomHint.setPadding(UiTheme.dp(this, 24), UiTheme.dp(this, 12), UiTheme.dp(this, 24), UiTheme.dp(this, 36));
        FrameLayout.LayoutParams bottomParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        bottomParams.gravity = Gravity.BOTTOM;
        scannerStage.addView(bottomHint, bottomParams);

        scanHintView = new TextView(this);
        scanHintView.setText("请对准网页端或 Windows 桌面端「舰桥」登录二维码");
        scanHintView.setTextSize(13);
        scanHintView.setTextColor(Color.WHITE);
        scanHintView.setGravity(Gravity.CENTER);
        scanHintView.setPadding(0, 0, 0, UiTheme.dp(this, 16));
        bottomHint.addView(scanHintView);

        Button pickAlbum = new Button(this);
        pickAlbum.setText("从相册选择二维码");
        pickAlbum.setTextSize(14);
        pickAlbum.setAllCaps(false);
        pickAlbum.setTextColor(Color.WHITE);
        pickAlbum.setBackground(UiTheme.roundedBordered(Color.parseColor("#88000000"), Color.parseColor("#99FFFFFF"), UiTheme.dp(this, 1), UiTheme.dp(this, 20)));
        pickAlbum.setPadding(UiTheme.dp(this, 20), UiTheme.dp(this, 8), UiTheme.dp(this, 20), UiTheme.dp(this, 8));
        pickAlbum.setOnClickListener(v -> launchAlbumPicker());
        bottomHint.addView(pickAlbum, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, UiTheme.dp(this, 40)));

        permDeniedBox = new LinearLayout(this);
        permDeniedBox.setOrientation(LinearLayout.VERTICAL);
        permDeniedBox.setGravity(Gravity.CENTER);
        permDeniedBox.setBackgroundColor(Color.parseColor("#E6111111"));
        permDeniedBox.setPadding(UiTheme.dp(this, 28), UiTheme.dp(this, 28), UiTheme.dp(this, 28), UiTheme.dp(this, 28));
        permDeniedBox.setVisibility(View.GONE);

        TextView deniedText = new TextView(this);
        deniedText.setText("需要相机权限才能扫描二维码\n\n您可以授权相机权限，或直接点击下方「从相册选择二维码」识别截屏二维码。");
        deniedText.setTextSize(14);
        deniedText.setTextColor(Color.WHITE);
        deniedText.setGravity(Gravity.CENTER);
        deniedText.setPadding(0, 0, 0, UiTheme.dp(this, 18));
        permDeniedBox.addView(deniedText);

        Button grantBtn = new Button(this);
        grantBtn.setText("授予相机权限");
        grantBtn.setTextColor(Color.WHITE);
        grantBtn.setAllCaps(false);
        grantBtn.setBackground(UiTheme.rounded(theme.accentGreen, UiTheme.dp(this, 10)));
        grantBtn.setOnClickListener(v -> requestCameraPermission());
        LinearLayout.LayoutParams grantParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UiTheme.dp(this, 42));
        grantParams.bottomMargin = UiTheme.dp(this, 10);
        // grantParams is reused for the settings button, so both buttons get the same height and
        // bottom margin.
        permDeniedBox.addView(grantBtn, grantParams);

        Button settingsBtn = new Button(this);
        settingsBtn.setText("前往系统设置开启");
        settingsBtn.setTextColor(Color.WHITE);
        settingsBtn.setAllCaps(false);
        settingsBtn.setBackground(UiTheme.rounded(Color.parseColor("#334155"), UiTheme.dp(this, 10)));
        settingsBtn.setOnClickListener(v -> openAppSettings());
        permDeniedBox.addView(settingsBtn, grantParams);

        Button albumOnlyBtn = new Button(this);
        albumOnlyBtn.setText("从相册选择二维码");
        albumOnlyBtn.setTextColor(Color.WHITE);
        albumOnlyBtn.setAllCaps(false);
        albumOnlyBtn.setBackground(UiTheme.rounded(Color.parseColor("#475569"), UiTheme.dp(this, 10)));
        albumOnlyBtn.setOnClickListener(v -> launchAlbumPicker());
        permDeniedBox.addView(albumOnlyBtn, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UiTheme.dp(this, 42)));

        scannerStage.addView(permDeniedBox, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Builds the confirmation card, filled in later by showConfirmStage; every close or cancel
     * control here goes through submitConfirm(false) so the server is told the login was declined.
     */
    private void buildConfirmStage() {
        confirmStage = new LinearLayout(this);
        confirmStage.setOrientation(LinearLayout.VERTICAL);
        confirmStage.setBackgroundColor(theme.bgPrimary);

        LinearLayout topBar = new LinearLayout(this);
        topBar.setOrientation(LinearLayout.HORIZONTAL);
        topBar.setGravity(Gravity.CENTER_VERTICAL);
        topBar.setBackgroundColor(theme.bgHeader);
        topBar.setPadding(UiTheme.dp(this, 12), UiTheme.dp(this, 10), UiTheme.dp(this, 12), UiTheme.dp(this, 10));
        confirmStage.addView(topBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        Button backBtn = new Button(this);
        backBtn.setText("← 关闭");
        backBtn.setTextSize(13);
        backBtn.setAllCaps(false);
        backBtn.setTextColor(theme.textPrimary);
        backBtn.setBackground(UiTheme.rounded(theme.bgInput, UiTheme.dp(this, 8)));
        backBtn.setPadding(UiTheme.dp(this, 10), UiTheme.dp(this, 4), UiTheme.dp(this, 10), UiTheme.dp(this, 4));
        backBtn.setMinWidth(0);
        backBtn.setMinimumWidth(0);
        backBtn.setMinHeight(0);
        backBtn.setMinimumHeight(0);
        backBtn.setOnClickListener(v -> submitConfirm(false));
        topBar.addView(backBtn, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, UiTheme.dp(this, 34)));

        TextView title = new TextView(this);
        title.setText("登录确认");
        title.setTextSize(17);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setTextColor(theme.textPrimary);
        title.setGravity(Gravity.CENTER);
        topBar.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        // An empty fixed-width view balances the back button so the title stays roughly centred.
        topBar.addView(new View(this), new LinearLayout.LayoutParams(UiTheme.dp(this, 56), UiTheme.dp(this, 1)));

        LinearLayout body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        int pad = UiTheme.dp(this, 24);
        body.setPadding(pad, pad, pad, pad);
        // Height 0 with weight 1 lets the body fill everything below the top bar, so the card is
        // centred vertically.
        confirmStage.addView(body, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        card.setBackground(UiTheme.roundedBordered(theme.bgCard, theme.divider, UiTheme.dp(this, 1), UiTheme.dp(this, 16)));
        card.setPadding(UiTheme.dp(this, 22), UiTheme.dp(this, 26), UiTheme.dp(this, 22), UiTheme.dp(this, 26));
        body.addView(card, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        confirmDeviceBadge = new TextView(this);
        confirmDeviceBadge.setText("Windows 桌面端");
        confirmDeviceBadge.setTextSize(13);
        confirmDeviceBadge.setTypeface(Typeface.DEFAULT_BOLD);
        confirmDeviceBadge.setTextColor(Color.WHITE);
        confirmDeviceBadge.setBackground(UiTheme.rounded(theme.accentGreen, UiTheme.dp(this, 16)));
        confirmDeviceBadge.setPadding(UiTheme.dp(this, 14), UiTheme.dp(this, 6), UiTheme.dp(this, 14), UiTheme.dp(this, 6));
        card.addView(confirmDeviceBadge);

        confirmTitleView = new TextView(this);
        confirmTitleView.setText("确认登录舰桥");
        confirmTitleView.setTextSize(20);
        confirmTitleView.setTypeface(Typeface.DEFAULT_BOLD);
        confirmTitleView.setTextColor(theme.textPrimary);
        confirmTitleView.setGravity(Gravity.CENTER);
        confirmTitleView.setPadding(0, UiTheme.dp(this, 16), 0, UiTheme.dp(this, 6));
        card.addView(confirmTitleView);

        confirmDeviceNameView = new TextView(this);
        confirmDeviceNameView.setTextSize(13);
        confirmDeviceNameView.setTextColor(theme.textSecondary);
        confirmDeviceNameView.setGravity(Gravity.CENTER);
        confirmDeviceNameView.setPadding(0, 0, 0, UiTheme.dp(this, 16));
        card.addView(confirmDeviceNameView);

        confirmAccountView = new TextView(this);
        confirmAccountView.setTextSize(14);
        confirmAccountView.setTextColor(theme.textPrimary);
        confirmAccountView.setGravity(Gravity.CENTER);
        confirmAccountView.setBackground(UiTheme.rounded(theme.bgSecondary, UiTheme.dp(this, 10)));
        confirmAccountView.setPadding(UiTheme.dp(this, 14), UiTheme.dp(this, 12), UiTheme.dp(this, 14), UiTheme.dp(this, 12));
        LinearLayout.LayoutParams accountParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        accountParams.bottomMargin = UiTheme.dp(this, 18);
        card.addView(confirmAccountView, accountParams);

        confirmErrorView = new TextView(this);
        confirmErrorView.setTextSize(13);
        confirmErrorView.setTextColor(theme.badgeRed);
        confirmErrorView.setGravity(Gravity.CENTER);
        confirmErrorView.setVisibility(View.GONE);
        confirmErrorView.setPadding(0, 0, 0, UiTheme.dp(this, 12));
        card.addView(confirmErrorView);

        confirmApproveBtn = new Button(this);
        confirmApproveBtn.setText("确认登录");
        confirmApproveBtn.setTextSize(16);
        confirmApproveBtn.setTypeface(Typeface.DEFAULT_BOLD);
        confirmApproveBtn.setAllCaps(false);
        confirmApproveBtn.setTextColor(Color.WHITE);
        confirmApproveBtn.setBackground(UiTheme.rounded(theme.accentGreen, UiTheme.dp(this, 10)));
        confirmApproveBtn.setOnClickListener(v -> submitConfirm(true));
        LinearLayout.LayoutParams approveParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UiTheme.dp(this, 46));
        approveParams.bottomMargin = UiTheme.dp(this, 10);
        card.addView(confirmApproveBtn, approveParams);

        confirmCancelBtn = new Button(this);
        confirmCancelBtn.setText("取消登录");
        confirmCancelBtn.setTextSize(14);
        confirmCancelBtn.setAllCaps(false);
        confirmCancelBtn.setTextColor(theme.textSecondary);
        confirmCancelBtn.setBackground(UiTheme.rounded(theme.bgInput, UiTheme.dp(this, 10)));
        confirmCancelBtn.setOnClickListener(v -> submitConfirm(false));
        card.addView(confirmCancelBtn, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UiTheme.dp(this, 42)));

        confirmSpinner = new ProgressBar(this);
        confirmSpinner.setVisibility(View.GONE);
        LinearLayout.LayoutParams spinnerParams = new LinearLayout.LayoutParams(UiTheme.dp(this, 28), UiTheme.dp(this, 28));
        spinnerParams.topMargin = UiTheme.dp(this, 12);
        card.addView(confirmSpinner, spinnerParams);
    }

    /**
     * When permission is missing, the request goes out and the result arrives in
     * onRequestPermissionsResult, which either opens the camera or shows the denied box.
     */
    private void ensureCameraPermission() {
        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            permDeniedBox.setVisibility(View.GONE);
            openCameraIfPermitted();
        } else {
            requestCameraPermission();
        }
    }

    private void requestCameraPermission() {
        requestPermissions(new String[]{Manifest.permission.CAMERA}, REQ_CAMERA_PERM);
    }

    /**
     * Failures to open the settings screen are swallowed; the denied box stays up.
     */
    private void openAppSettings() {
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
            startActivity(intent);
        } catch (Exception ignored) {
        }
    }

    /**
     * The chosen image comes back through onActivityResult with REQ_PICK_QR_IMAGE.
     */
    private void launchAlbumPicker() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        try {
            startActivityForResult(Intent.createChooser(intent, "选择包含登录二维码的图片"), REQ_PICK_QR_IMAGE);
        } catch (Exception e) {
            Toast.makeText(this, "无法打开相册", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Called from onResume, from the permission result, from the surface listener and after failed
     * scans; the guards make extra calls do nothing, so the camera opens only once the last
     * precondition is met. Returns early in the confirm stage, without a surface, or when a camera
     * is already open.
     */
    private void openCameraIfPermitted() {
        if (inConfirmStage || !surfaceReady || activeSurfaceTexture == null || camera != null) return;
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) return;
        try {
            // If this call throws, the catch below releases the camera and shows the fallback
            // hint.
            camera = Camera.open(Camera.CameraInfo.CAMERA_FACING_BACK);
            if (camera == null) camera = Camera.open();
            if (camera == null) {
                scanHintView.setText("未检测到可用摄像头，请点击下方「从相册选择二维码」");
                return;
            }

            Camera.Parameters params = camera.getParameters();
            List<String> focusModes = params.getSupportedFocusModes();
            if (focusModes != null) {
                // Focus preference order is continuous-picture, then continuous-video, then single
                // auto; if none is supported, the camera default is kept.
                if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                    params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                    params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                    params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                }
            }

            List<String> flashModes = params.getSupportedFlashModes();
            torchSupported = flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH) && flashModes.contains(Camera.Parameters.FLASH_MODE_OFF);
            torchEnabled = false;
            // A new camera always starts with the torch off, so the button is refreshed to match.
            updateTorchButtonUi();

            // Target size comes from the surface size reported by the listener, then from the
            // view's current size, and finally from the full display size.
            int targetWidth = previewContainerWidth > 0 ? previewContainerWidth : previewTextureView.getWidth();
            int targetHeight = previewContainerHeight > 0 ? previewContainerHeight : previewTextureView.getHeight();
            if (targetWidth <= 0 || targetHeight <= 0) {
                targetWidth = getResources().getDisplayMetrics().widthPixels;
                targetHeight = getResources().getDisplayMetrics().heightPixels;
            }

            // Rotation 90 matches the fixed display orientation set below, so sizes are compared
            // with width and height swapped against the portrait container.
            QrCameraLayoutHelper.PreviewSize chosen = choosePreviewSize(params.getSupportedPreviewSizes(), targetWidth, targetHeight);
            if (chosen != null) {
                params.setPreviewSize(chosen.getWidth(), chosen.getHeight());
            }
            try {
                // A rejected parameter set is ignored; the preview size is read back next so the
                // stored size matches what the camera really uses.
                camera.setParameters(params);
            } catch (Exception ignored) {
            }

            // Frame decoding relies on previewWidth and previewHeight to interpret the raw buffer,
            // so the read-back size takes priority over the requested one.
            Camera.Size actualSize = camera.getParameters().getPreviewSize();
            if (actualSize != null && actualSize.width > 0 && actualSize.height > 0) {
                previewWidth = actualSize.width;
                previewHeight = actualSize.height;
            } else if (chosen != null) {
                previewWidth = chosen.getWidth();
                previewHeight = chosen.getHeight();
            }

            camera.setDisplayOrientation(90);
            // The transform is set from the final preview size before the preview starts, so the
            // first frames are already cropped to fill the container.
            applyPreviewCenterCropTransform(targetWidth, targetHeight);
            camera.setPreviewTexture(activeSurfaceTexture);
            camera.setPreviewCallback(new FramePreviewCallback(this));
            camera.startPreview();
        } catch (Exception ignored) {
            releaseCamera();
            scanHintView.setText("相机初始化失败，请点击下方「从相册选择二维码」");
        }
    }

    /**
     * Turns the camera's supported sizes into helper objects, skipping null or non-positive
     * entries, and returns null when the camera reports no sizes.
     */
    private QrCameraLayoutHelper.PreviewSize choosePreviewSize(List<Camera.Size> sizes, int containerWidth, int containerHeight) {
        if (sizes == null || sizes.isEmpty()) return null;
        List<QrCameraLayoutHelper.PreviewSize> previewSizes = new ArrayList<>(sizes.size());
        for (Camera.Size size : sizes) {
            if (size == null || size.width <= 0 || size.height <= 0) continue;
            previewSizes.add(new QrCameraLayoutHelper.PreviewSize(size.width, size.height));
        }
        return QrCameraLayoutHelper.chooseBestPreviewSize(previewSizes, containerWidth, containerHeight, 90);
    }

    /**
     * Does nothing until both a camera preview size and a container size are known; size-change
     * callbacks that arrive before the camera opens therefore leave the view untouched.
     */
    private void applyPreviewCenterCropTransform(int containerWidth, int containerHeight) {
        if (previewTextureView == null || previewWidth <= 0 || previewHeight <= 0 || containerWidth <= 0 || containerHeight <= 0) {
            return;
        }
        QrCameraLayoutHelper.CenterCropLayout layout = QrCameraLayoutHelper.computeCenterCropLayout(
                previewWidth,
                previewHeight,
                containerWidth,
                containerHeight,
                90
        );
        Matrix matrix = new Matrix();
        // Scale is applied first and the translation after it, so the translate values are in view
        // pixels after scaling.
        matrix.setScale(layout.getScaleX(), layout.getScaleY());
        matrix.postTranslate(layout.getTranslateX(), layout.getTranslateY());
        previewTextureView.setTransform(matrix);
    }

    /**
     * Ignored when there is no camera, after a result has been locked, or within 800 ms of the
     * previous tap.
     */
    private void triggerManualFocus() {
        if (camera == null || inConfirmStage || scanLocked.get()) return;
        long now = System.currentTimeMillis();
        if (now - lastManualFocusMs < 800L) return;
        lastManualFocusMs = now;
        try {
            // Cancels any focus pass still running before starting a new one; errors from either
            // call are ignored.
            camera.cancelAutoFocus();
        } catch (Exception ignored) {
        }
        try {
            camera.autoFocus((success, cam) -> {
                // The callback may arrive after the camera was released or replaced, so it acts
                // only if cam is still the open camera. It then goes back to continuous-picture
                // focus when that mode is supported.
                if (cam == null || cam != camera) return;
                try {
                    Camera.Parameters focusParams = cam.getParameters();
                    List<String> modes = focusParams.getSupportedFocusModes();
                    if (modes != null && modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                        focusParams.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                        cam.setParameters(focusParams);
                    }
                } catch (Exception ignored) {
                }
            });
        } catch (Exception ignored) {
        }
    }

    /**
     * torchEnabled and the button change only after setParameters succeeds, so a failed switch
     * leaves the UI showing the real state.
     */
    private void toggleTorch() {
        if (camera == null || !torchSupported) return;
        boolean nextState = !torchEnabled;
        try {
            Camera.Parameters params = camera.getParameters();
            params.setFlashMode(nextState ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
            camera.setParameters(params);
            torchEnabled = nextState;
            updateTorchButtonUi();
        } catch (Exception ignored) {
        }
    }

    private void updateTorchButtonUi() {
        // releaseCamera can call this, so it checks for a missing button before using it.
        if (torchBtn == null) return;
        if (!torchSupported) {
            torchBtn.setVisibility(View.INVISIBLE);
            return;
        }
        torchBtn.setVisibility(View.VISIBLE);
        torchBtn.setText(torchEnabled ? "关灯" : "手电筒");
        torchBtn.setBackground(UiTheme.rounded(Color.parseColor(torchEnabled ? "#CC07C160" : "#66000000"), UiTheme.dp(this, 8)));
    }

    /**
     * Clears the field before stopping the hardware, so focus callbacks see a mismatch. The zeroed
     * preview size makes onCameraFrame drop any late frames. Calling it again with no camera only
     * resets the fields.
     */
    private void releaseCamera() {
        Camera c = camera;
        camera = null;
        previewWidth = 0;
        previewHeight = 0;
        torchEnabled = false;
        updateTorchButtonUi();
        if (c != null) {
            try {
                // The preview callback is removed before stopping the preview, so no more frames
                // reach onCameraFrame. Any error during teardown is ignored.
                c.setPreviewCallback(null);
                c.stopPreview();
                c.release();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Frames arrive through FramePreviewCallback. The raw buffer must hold at least w * h bytes,
     * the luminance plane in the default preview format. For example, 1280x720 needs 921600 bytes
     * out of the 1382400 in the full frame.
     */
    private void onCameraFrame(byte[] data, Camera cam) {
        if (data == null || cam == null || scanLocked.get() || inConfirmStage) return;
        int w = previewWidth;
        int h = previewHeight;
        if (w <= 0 || h <= 0 || data.length < w * h) return;

        long now = System.currentTimeMillis();
        // Decoding is throttled to one attempt every 120 ms, about eight per second. The timestamp
        // is recorded only after the compare-and-set wins, so frames skipped while busy do not
        // push back the next attempt.
        if (now - lastDecodeAttemptMs < 120L) return;
        if (!decodingFrame.compareAndSet(false, true)) return;
        lastDecodeAttemptMs = now;

        // Only the first w * h bytes (the luminance plane) are needed for decoding.
        byte[] frameCopy = new byte[w * h];
        // w and h are captured locally, so releaseCamera zeroing the fields cannot change a decode
        // already queued.
        System.arraycopy(data, 0, frameCopy, 0, frameCopy.length);
        decodePool.execute(() -> {
            try {
                String text = QrDecoder.decodeGrayscale(frameCopy, w, h);
                // Empty or blank decode results are dropped quietly; only real text goes back to
                // the main thread.
                if (text != null && !text.trim().isEmpty()) {
                    uiHandler.post(() -> handleDecodedText(text));
                }
            } catch (Exception ignored) {
            } finally {
                // Always clears the busy flag, even if decoding throws, so the next frame can be
                // tried.
                decodingFrame.set(false);
            }
        });
    }

    /**
     * Decodes a gallery image on the decode thread and passes any text to the same
     * handleDecodedText path the camera uses.
     */
    private void decodeAlbumImage(Uri uri) {
        if (uri == null) return;
        scanHintView.setText("正在识别相册二维码...");
        decodePool.execute(() -> {
            // The whole stream is buffered in memory because the bytes are decoded twice: once for
            // bounds and once for pixels.
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                if (in == null) throw new IllegalStateException("无法读取图片");
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] chunk = new byte[16384];
                int read;
                while ((read = in.read(chunk)) > 0) buffer.write(chunk, 0, read);
                byte[] bytes = buffer.toByteArray();

                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                // With inJustDecodeBounds set, only outWidth and outHeight are filled and no
                // bitmap is allocated.
                BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
                // Halve the sample size until the longest side is at most 1600 px.
                int sampleSize = 1;
                int maxDim = Math.max(bounds.outWidth, bounds.outHeight);
                while (maxDim / sampleSize > 1600) sampleSize *= 2;

                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inSampleSize = sampleSize;
                Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);
                // Unreadable images throw, and the catch below shows a retry hint.
                if (bitmap == null) throw new IllegalStateException("无法解码图片");

                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                int[] pixels = new int[width * height];
                // The bitmap is copied into ARGB ints and recycled right away, so only the int
                // array stays in memory during decoding.
                bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
                bitmap.recycle();

                String decoded = QrDecoder.decodeArgb(pixels, width, height);
                uiHandler.post(() -> {
                    // The activity may have closed while decoding ran, so the result is dropped in
                    // that case.
                    if (isFinishing() || isDestroyed()) return;
                    if (decoded == null || decoded.trim().isEmpty()) {
                        scanHintView.setText("未在所选图片中识别到二维码，请重试");
                        Toast.makeText(this, "未识别到有效二维码", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    handleDecodedText(decoded);
                });
            } catch (Exception e) {
                uiHandler.post(() -> {
                    if (isFinishing() || isDestroyed()) return;
                    scanHintView.setText("识别失败，请重新选择图片或使用相机扫码");
                });
            }
        });
    }

    /**
     * Runs on the main thread for both camera and gallery results. The compare-and-set lets only
     * the first text through; the rest are ignored until scanLocked is cleared.
     */
    private void handleDecodedText(String text) {
        if (inConfirmStage || !scanLocked.compareAndSet(false, true)) return;
        String qrId = QrLoginContract.parseQrLoginId(text);
        // An empty id means the text is not a supported login QR code. The camera keeps running,
        // and the lock is lifted after 1.8 s unless the screen has moved to the confirm stage.
        if (qrId.isEmpty()) {
            scanHintView.setText("不支持的二维码：仅支持舰桥网页端或 Windows 桌面端登录二维码");
            Toast.makeText(this, "无效的舰桥登录二维码", Toast.LENGTH_SHORT).show();
            uiHandler.postDelayed(() -> {
                if (!isFinishing() && !isDestroyed() && !inConfirmStage) {
                    scanLocked.set(false);
                    scanHintView.setText("请对准网页端或 Windows 桌面端「舰桥」登录二维码");
                }
            }, 1800L);
            return;
        }

        scanHintView.setText("已识别二维码，正在校验设备信息...");
        // The camera is closed before the network call, so no further frames are decoded while the
        // server checks the id.
        releaseCamera();
        ioPool.execute(() -> {
            try {
                QrLoginContract.QrScanResult result = ApiClient.qrScan(this, qrId, asRole);
                uiHandler.post(() -> {
                    if (isFinishing() || isDestroyed()) return;
                    if (result.ok) {
                        showConfirmStage(qrId, result);
                    } else {
                        scanHintView.setText(result.errorMessage);
                        Toast.makeText(this, result.errorMessage, Toast.LENGTH_LONG).show();
                        // After a rejection the message stays up for 2 s, then scanning unlocks
                        // and the camera reopens.
                        uiHandler.postDelayed(() -> {
                            if (!isFinishing() && !isDestroyed() && !inConfirmStage) {
                                scanLocked.set(false);
                                openCameraIfPermitted();
                            }
                        }, 2000L);
                    }
                });
            } catch (Exception e) {
                uiHandler.post(() -> {
                    if (isFinishing() || isDestroyed()) return;
                    String msg = "网络异常：" + e.getMessage();
                    scanHintView.setText(msg);
                    Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
                    // Network errors unlock and reopen the camera right away, with no delay.
                    scanLocked.set(false);
                    openCameraIfPermitted();
                });
            }
        });
    }

    /**
     * Switches to the confirm stage and fills in its labels. An id returned by the server takes
     * priority over the scanned one and is the id later sent with the confirm or cancel call.
     */
    private void showConfirmStage(String qrId, QrLoginContract.QrScanResult result) {
        inConfirmStage = true;
        confirmSubmitted = false;
        activeQrId = result.qrId != null && !result.qrId.isEmpty() ? result.qrId : qrId;

        // The scanner used dark bars; the confirm card follows the system night setting.
        applySystemBarTheme(theme.night);

        scannerStage.setVisibility(View.GONE);
        confirmStage.setVisibility(View.VISIBLE);

        String clientLabel = result.clientTypeLabel();
        confirmDeviceBadge.setText(clientLabel);
        confirmTitleView.setText("确认登录舰桥" + clientLabel);

        // Example: device name "PC" with expiresIn 60 shows the device label, "PC" and "(60s)"
        // validity; a blank name falls back to a generic waiting message, and a non-positive
        // expiry adds no suffix.
        String deviceText = result.deviceName != null && !result.deviceName.trim().isEmpty() ? "目标设备：" + result.deviceName.trim() : "正在请求授权登录";
        if (result.expiresIn > 0) {
            deviceText += "（" + result.expiresIn + "s 内有效）";
        }
        confirmDeviceNameView.setText(deviceText);

        String roleLabel = result.roleLabel();
        String accountName = result.displayName != null && !result.displayName.trim().isEmpty() ? result.displayName.trim() : "当前账号";
        // With no role label the line shows only the account name; otherwise it shows "role ·
        // name". A blank display name falls back to a generic current-account label.
        String accountLine = "授权账号：" + (roleLabel.isEmpty() ? accountName : roleLabel + " · " + accountName);
        confirmAccountView.setText(accountLine);

        confirmErrorView.setVisibility(View.GONE);
        setConfirmLoading(false);
    }

    /**
     * If a request is already in flight, or there is no id, this just closes the activity. A
     * second tap on the top-bar close button, which stays enabled while loading, therefore exits
     * at once, and the pending reply is dropped by its finishing check.
     */
    private void submitConfirm(boolean approve) {
        if (confirmSubmitted || activeQrId.isEmpty()) {
            finish();
            return;
        }
        confirmSubmitted = true;
        confirmErrorView.setVisibility(View.GONE);
        setConfirmLoading(true);
        String qrId = activeQrId;
        ioPool.execute(() -> {
            try {
                QrLoginContract.QrConfirmResult result = ApiClient.qrConfirm(this, qrId, approve);
                uiHandler.post(() -> {
                    if (isFinishing() || isDestroyed()) return;
                    setConfirmLoading(false);
                    if (result.ok) {
                        Toast.makeText(this, approve ? "已确认授权电脑端登录" : "已取消本次扫码登录", Toast.LENGTH_SHORT).show();
                        finish();
                    } else if (!approve) {
                        finish();
                    } else {
                        // Clearing the flag re-arms submitConfirm, so the user can press approve
                        // again after reading the error.
                        confirmSubmitted = false;
                        confirmErrorView.setText(result.errorMessage);
                        confirmErrorView.setVisibility(View.VISIBLE);
                    }
                });
            } catch (Exception e) {
                uiHandler.post(() -> {
                    if (isFinishing() || isDestroyed()) return;
                    setConfirmLoading(false);
                    if (!approve) {
                        finish();
                        return;
                    }
                    confirmSubmitted = false;
                    confirmErrorView.setText("网络异常：" + e.getMessage());
                    confirmErrorView.setVisibility(View.VISIBLE);
                });
            }
        });
    }

    /**
     * Disables both card buttons while loading and shows the spinner; only the approve button is
     * dimmed.
     */
    private void setConfirmLoading(boolean loading) {
        confirmApproveBtn.setEnabled(!loading);
        confirmCancelBtn.setEnabled(!loading);
        confirmApproveBtn.setAlpha(loading ? 0.6f : 1f);
        confirmSpinner.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQ_CAMERA_PERM) {
            // An empty grantResults array, which happens when the request is interrupted, counts
            // as denied and shows the fallback box.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                permDeniedBox.setVisibility(View.GONE);
                openCameraIfPermitted();
            } else {
                permDeniedBox.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker or a missing result intent does nothing; a null Uri is ignored inside
        // decodeAlbumImage.
        if (requestCode == REQ_PICK_QR_IMAGE && resultCode == RESULT_OK && data != null) {
            decodeAlbumImage(data.getData());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reopens the camera released in onPause. If the surface is not ready yet, the open waits
        // for onSurfaceTextureAvailable instead.
        if (!inConfirmStage && checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            permDeniedBox.setVisibility(View.GONE);
            openCameraIfPermitted();
        }
    }

    @Override
    protected void onPause() {
        // The camera is released on every pause, so it is never held while the activity is in the
        // background.
        releaseCamera();
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // In the confirm stage with an unanswered id, Back sends a cancellation, which then
        // finishes the activity, instead of leaving without telling the server.
        if (inConfirmStage && !confirmSubmitted && !activeQrId.isEmpty()) {
            submitConfirm(false);
            return;
        }
        super.onBackPressed();
    }

    private boolean isSystemNightMode() {
        // Reads the night bits of the current configuration, so the result follows the system
        // setting at the moment of the call.
        return (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * darkTheme true gives dark bar colours with light icons; false gives light colours with dark
     * icons.
     */
    private void applySystemBarTheme(boolean darkTheme) {
        int statusLightColor = Color.parseColor("#EDEDED");
        int statusDarkColor = Color.parseColor("#111111");
        int navLightColor = Color.parseColor("#F7F7F7");
        int navDarkColor = Color.parseColor("#191919");

        int statusColor = darkTheme ? statusDarkColor : statusLightColor;
        int navColor = darkTheme ? navDarkColor : navLightColor;

        Window window = getWindow();
        if (window == null) return;

        // This flag must be set for the status and navigation bar colours below to take effect.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(statusColor);
        window.setNavigationBarColor(navColor);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                WindowInsetsController controller = window.getInsetsController();
                if (controller != null) {
                    int lightFlags = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                            | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS;
                    // The mask is both light-appearance bits, so a dark theme clears both and a
                    // light theme sets both. The insets controller exists only on API 30 and
                    // later, and any error there is swallowed.
                    controller.setSystemBarsAppearance(darkTheme ? 0 : lightFlags, lightFlags);
                }
            } catch (Throwable ignored) {
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Removes pending delayed unlock and reopen runnables before teardown, so none run on a
        // dead activity.
        uiHandler.removeCallbacksAndMessages(null);
        releaseCamera();
        // shutdownNow drops queued tasks and interrupts running ones; tasks already running still
        // check isFinishing or isDestroyed before touching views.
        decodePool.shutdownNow();
        ioPool.shutdownNow();
        super.onDestroy();
    }

    /**
     * Tracks the preview surface lifecycle and passes each change to the activity; it is a static
     * class holding an explicit reference to the activity.
     */
    private static final class PreviewTextureListener implements TextureView.SurfaceTextureListener {
        private final QrScanActivity act;

        PreviewTextureListener(QrScanActivity act) {
            this.act = act;
        }

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            // Records the surface and its size before trying to open the camera, because
            // openCameraIfPermitted needs both.
            act.activeSurfaceTexture = surface;
            act.previewContainerWidth = width;
            act.previewContainerHeight = height;
            act.surfaceReady = true;
            act.openCameraIfPermitted();
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            act.previewContainerWidth = width;
            act.previewContainerHeight = height;
            // Re-applies the center crop for the new size; this does nothing while no camera
            // preview size is known.
            act.applyPreviewCenterCropTransform(width, height);
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            // Marks the surface gone and closes the camera, which stops the preview before the
            // surface is released.
            act.surfaceReady = false;
            act.activeSurfaceTexture = null;
            act.releaseCamera();
            // Returning true tells the TextureView it may release the SurfaceTexture itself.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        }
    }

    /**
     * Passes each preview frame to onCameraFrame, which handles throttling, size checks and the
     * decode.
     */
    private static final class FramePreviewCallback implements Camera.PreviewCallback {
        private final QrScanActivity act;

        FramePreviewCallback(QrScanActivity act) {
            this.act = act;
        }

        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            act.onCameraFrame(data, camera);
        }
    }

    /**
     * Draws a dimmed scrim with a square viewfinder cut out. It is only visual: decoding always
     * uses the whole camera frame, not just the square.
     */
    private static final class ViewfinderOverlayView extends View {
        private final Paint scrimPaint = new Paint();
        private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint cornerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        ViewfinderOverlayView(Context context) {
            super(context);
            scrimPaint.setColor(Color.parseColor("#88000000"));
            borderPaint.setColor(Color.parseColor("#66FFFFFF"));
            borderPaint.setStyle(Paint.Style.STROKE);
            borderPaint.setStrokeWidth(UiTheme.dp(context, 1));
            cornerPaint.setColor(Color.parseColor("#07C160"));
            cornerPaint.setStyle(Paint.Style.STROKE);
            cornerPaint.setStrokeWidth(UiTheme.dp(context, 4));
            cornerPaint.setStrokeCap(Paint.Cap.ROUND);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            int width = getWidth();
            int height = getHeight();
            // The square is 68% of the shorter side. On a 1080x2340 view that is 734 px, so left =
            // 173, and top = 803 minus 28 dp, moving the box above centre.
            int frameSize = Math.min(width, height) * 68 / 100;
            int left = (width - frameSize) / 2;
            int top = (height - frameSize) / 2 - UiTheme.dp(getContext(), 28);
            int right = left + frameSize;
            int bottom = top + frameSize;

            // Four rectangles above, below, left and right of the square cover the rest of the
            // view without drawing over the square itself.
            canvas.drawRect(0, 0, width, top, scrimPaint);
            canvas.drawRect(0, bottom, width, height, scrimPaint);
            canvas.drawRect(0, top, left, bottom, scrimPaint);
            canvas.drawRect(right, top, width, bottom, scrimPaint);
            canvas.drawRect(left, top, right, bottom, borderPaint);

            // Each corner gets two 22 dp strokes that meet at the corner point, forming an
            // L-shaped bracket.
            int cornerLen = UiTheme.dp(getContext(), 22);
            canvas.drawLine(left, top, left + cornerLen, top, cornerPaint);
            canvas.drawLine(left, top, left, top + cornerLen, cornerPaint);
            canvas.drawLine(right - cornerLen, top, right, top, cornerPaint);
            canvas.drawLine(right, top, right, top + cornerLen, cornerPaint);
            canvas.drawLine(left, bottom, left + cornerLen, bottom, cornerPaint);
            canvas.drawLine(left, bottom - cornerLen, left, bottom, cornerPaint);
            canvas.drawLine(right - cornerLen, bottom, right, bottom, cornerPaint);
            canvas.drawLine(right, bottom - cornerLen, right, bottom, cornerPaint);
        }
    }
}
