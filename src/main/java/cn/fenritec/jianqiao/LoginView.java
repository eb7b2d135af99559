/*
 * Builds the SMS-code login screen entirely in code: a phone field, a code field with a send
 * button, info and error lines, a submit button and a spinner. The view only validates input and
 * reports user actions through Callback. The host drives every state change back through
 * setSmsSending, startSmsCooldown, setLoading, showInfo and showError. A resend countdown ticks
 * once a second on a main-thread Handler, and destroy must be called to stop it when the host goes
 * away.
 */
package cn.fenritec.jianqiao;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

/** 原生登录页（仅短信验证码）。 */
public final class LoginView extends ScrollView {

    /**
     * onPhoneChanged fires on every edit with trimmed text. The other two methods fire only after
     * local checks pass.
     */
    public interface Callback {
        void onRequestSmsCode(String phone);
        void onSubmitSmsLogin(String phone, String smsCode);
        void onPhoneChanged(String phone);
    }

    private final UiTheme theme;
    private final Callback callback;

    private final EditText phoneInput;
    private final EditText smsCodeInput;
    private final Button sendCodeBtn;
    private final TextView infoView;
    private final TextView errorView;
    private final Button submitBtn;
    private final ProgressBar loadingBar;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One shared instance, so removeCallbacks in startSmsCooldown and destroy finds and cancels
     * the pending tick.
     */
    private final Runnable cooldownTicker = new CooldownTicker(this);

    /**
     * Both values lock the send button; sending takes display priority over the countdown.
     */
    private boolean smsSending = false;
    private int cooldownRemainingSec = 0;

    public LoginView(Context ctx, UiTheme theme, Callback callback) {
        super(ctx);
        this.theme = theme;
        this.callback = callback;
        setFillViewport(true);
        setBackgroundColor(theme.bgPrimary);

        LinearLayout root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        int pad = UiTheme.dp(ctx, 24);
        root.setPadding(pad, pad, pad, pad);
        // The column fills the viewport and gravity centers the card in it.
        addView(root, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout card = new LinearLayout(ctx);
        card.setOrientation(LinearLayout.VERTICAL);
        int cp = UiTheme.dp(ctx, 22);
        card.setPadding(cp, cp, cp, cp);
        card.setBackground(UiTheme.roundedBordered(theme.bgCard, theme.divider, UiTheme.dp(ctx, 1), UiTheme.dp(ctx, 16)));
        root.addView(card, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView title = new TextView(ctx);
        title.setText("舰桥 Jianqiao");
        title.setTextSize(22);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setTextColor(theme.textPrimary);
        title.setGravity(Gravity.CENTER);
        card.addView(title);

        TextView sub = new TextView(ctx);
        sub.setText("手机号验证码登录，系统将自动识别您的身份");
        sub.setTextSize(13);
        sub.setTextColor(theme.textSecondary);
        sub.setGravity(Gravity.CENTER);
        sub.setPadding(0, UiTheme.dp(ctx, 6), 0, UiTheme.dp(ctx, 22));
        card.addView(sub);

        card.addView(createLabel(ctx, "手机号"));
        phoneInput = createInput(ctx);
        phoneInput.setHint("请输入 11 位中国大陆手机号");
        phoneInput.setInputType(InputType.TYPE_CLASS_PHONE);
        // Caps input at 11 characters; the filter does not check format, which is done by
        // Models.isValidChinaMobile on send and submit.
        phoneInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(11)});
        phoneInput.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) {
                callback.onPhoneChanged(s == null ? "" : s.toString().trim());
            }
        });
        card.addView(phoneInput, inputMarginLp(ctx));

        card.addView(createLabel(ctx, "短信验证码"));
        LinearLayout smsRow = new LinearLayout(ctx);
        smsRow.setOrientation(LinearLayout.HORIZONTAL);
        smsRow.setGravity(Gravity.CENTER_VERTICAL);
        card.addView(smsRow, inputMarginLp(ctx));

        smsCodeInput = createInput(ctx);
        smsCodeInput.setHint("请输入 6 位验证码");
        smsCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        // Caps entry at 6 digits, but submit only requires the code to be non-empty.
        smsCodeInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
        // Zero width with weight 1 lets the code field take whatever space the button leaves in
        // the row.
        LinearLayout.LayoutParams smsLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        smsLp.rightMargin = UiTheme.dp(ctx, 8);
        smsRow.addView(smsCodeInput, smsLp);

        sendCodeBtn = new Button(ctx);
        sendCodeBtn.setText("获取验证码");
        sendCodeBtn.setTextSize(13);
        sendCodeBtn.setAllCaps(false);
        sendCodeBtn.setTextColor(Color.WHITE);
        sendCodeBtn.setBackground(UiTheme.rounded(theme.accentGreen, UiTheme.dp(ctx, 8)));
        sendCodeBtn.setPadding(UiTheme.dp(ctx, 12), 0, UiTheme.dp(ctx, 12), 0);
        // setMinWidth is the TextView limit and setMinimumWidth the View one; setting both keeps
        // the button at least 108dp wide while its label changes.
        sendCodeBtn.setMinWidth(UiTheme.dp(ctx, 108));
        sendCodeBtn.setMinimumWidth(UiTheme.dp(ctx, 108));
        sendCodeBtn.setOnClickListener(v -> requestSmsCode());
        smsRow.addView(sendCodeBtn, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, UiTheme.dp(ctx, 44)));

        infoView = new TextView(ctx);
        infoView.setTextSize(12);
        infoView.setTextColor(theme.accentGreen);
        infoView.setVisibility(GONE);
        infoView.setPadding(0, 0, 0, UiTheme.dp(ctx, 8));
        card.addView(infoView);

        errorView = new TextView(ctx);
        errorView.setTextSize(13);
        errorView.setTextColor(theme.badgeRed);
        errorView.setVisibility(GONE);
        errorView.setPadding(0, 0, 0, UiTheme.dp(ctx, 10));
        card.addView(errorView);

        submitBtn = new Button(ctx);
        submitBtn.setText("登录");
        submitBtn.setTextColor(Color.WHITE);
        submitBtn.setTextSize(15);
        submitBtn.setTypeface(Typeface.DEFAULT_BOLD);
        submitBtn.setAllCaps(false);
        submitBtn.setBackground(UiTheme.rounded(theme.accentGreen, UiTheme.dp(ctx, 10)));
        LinearLayout.LayoutParams subLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UiTheme.dp(ctx, 46));
        subLp.topMargin = UiTheme.dp(ctx, 6);
        card.addView(submitBtn, subLp);

        loadingBar = new ProgressBar(ctx);
        loadingBar.setVisibility(GONE);
        LinearLayout.LayoutParams pbLp = new LinearLayout.LayoutParams(UiTheme.dp(ctx, 28), UiTheme.dp(ctx, 28));
        pbLp.gravity = Gravity.CENTER_HORIZONTAL;
        pbLp.topMargin = UiTheme.dp(ctx, 12);
        card.addView(loadingBar, pbLp);

        submitBtn.setOnClickListener(v -> submit());
    }

    private TextView createLabel(Context ctx, String text) {
        TextView t = new TextView(ctx);
        t.setText(text);
        t.setTextSize(13);
        t.setTextColor(theme.textSecondary);
        t.setPadding(0, 0, 0, UiTheme.dp(ctx, 6));
        return t;
    }

    private EditText createInput(Context ctx) {
        EditText e = new EditText(ctx);
        e.setTextSize(15);
        e.setTextColor(theme.textPrimary);
        e.setHintTextColor(theme.textMuted);
        e.setSingleLine(true);
        e.setPadding(UiTheme.dp(ctx, 12), UiTheme.dp(ctx, 11), UiTheme.dp(ctx, 12), UiTheme.dp(ctx, 11));
        e.setBackground(UiTheme.roundedBordered(theme.bgInput, theme.divider, UiTheme.dp(ctx, 1), UiTheme.dp(ctx, 8)));
        return e;
    }

    /**
     * A fresh params object on each call, so no two views share one mutable instance.
     */
    private LinearLayout.LayoutParams inputMarginLp(Context ctx) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = UiTheme.dp(ctx, 14);
        return lp;
    }

    /**
     * Ignores taps while a send is in flight or a countdown runs. It does not set smsSending
     * itself; the host must call setSmsSending and startSmsCooldown.
     */
    private void requestSmsCode() {
        if (smsSending || cooldownRemainingSec > 0) return;
        errorView.setVisibility(GONE);
        infoView.setVisibility(GONE);
        String phone = phoneInput.getText().toString().trim();
        if (!Models.isValidChinaMobile(phone)) {
            showError("请输入有效的 11 位中国大陆手机号");
            return;
        }
        callback.onRequestSmsCode(phone);
    }

    /**
     * There is no loading guard here; repeat submits are blocked only by setLoading disabling the
     * button.
     */
    private void submit() {
        errorView.setVisibility(GONE);
        String phone = phoneInput.getText().toString().trim();
        String smsCode = smsCodeInput.getText().toString().trim();
        if (!Models.isValidChinaMobile(phone)) {
            showError("请输入有效的 11 位中国大陆手机号");
            return;
        }
        if (smsCode.isEmpty()) {
            showError("请输入短信验证码");
            return;
        }
        callback.onSubmitSmsLogin(phone, smsCode);
    }

    public void setSmsSending(boolean sending) {
        smsSending = sending;
        refreshSendCodeButton();
    }

    /**
     * Any running countdown is cancelled first, so a restart never leaves two tickers. Zero or
     * negative input is ignored and keeps any current countdown. For example, 60 shows 60s at
     * once, drops by one each second, and re-enables the button on the 60th tick.
     */
    public void startSmsCooldown(int seconds) {
        if (seconds <= 0) return;
        handler.removeCallbacks(cooldownTicker);
        cooldownRemainingSec = seconds;
        refreshSendCodeButton();
        handler.postDelayed(cooldownTicker, 1000);
    }

    /**
     * When one second is left, the counter goes to zero and no further tick is posted, which ends
     * the chain.
     */
    private void onCooldownTick() {
        if (cooldownRemainingSec > 1) {
            cooldownRemainingSec--;
            refreshSendCodeButton();
            handler.postDelayed(cooldownTicker, 1000);
        } else {
            cooldownRemainingSec = 0;
            refreshSendCodeButton();
        }
    }

    /**
     * Sending outranks cooldown, so ending a send while a countdown is set shows the countdown,
     * not the ready label.
     */
    private void refreshSendCodeButton() {
        if (smsSending) {
            sendCodeBtn.setEnabled(false);
            sendCodeBtn.setAlpha(0.6f);
            sendCodeBtn.setText("发送中...");
            return;
        }
        if (cooldownRemainingSec > 0) {
            sendCodeBtn.setEnabled(false);
            sendCodeBtn.setAlpha(0.55f);
            sendCodeBtn.setText(cooldownRemainingSec + "s 后重试");
            return;
        }
        sendCodeBtn.setEnabled(true);
        sendCodeBtn.setAlpha(1f);
        sendCodeBtn.setText("获取验证码");
    }

    /**
     * Touches only the submit button and spinner; the inputs and send button stay usable.
     */
    public void setLoading(boolean loading) {
        submitBtn.setEnabled(!loading);
        submitBtn.setAlpha(loading ? 0.6f : 1f);
        loadingBar.setVisibility(loading ? VISIBLE : GONE);
    }

    /**
     * Null or blank text hides the line instead of showing an empty gap.
     */
    public void showInfo(String text) {
        if (text == null || text.trim().isEmpty()) {
            infoView.setVisibility(GONE);
        } else {
            infoView.setText(text);
            infoView.setVisibility(VISIBLE);
        }
    }

    /**
     * Null shows a generic login-failed message. Only the next send or submit hides this line
     * again.
     */
    public void showError(String text) {
        errorView.setText(text != null ? text : "登录失败");
        errorView.setVisibility(VISIBLE);
    }

    /** Call when hosting activity is destroyed (cancel pending cooldown ticker). */
    public void destroy() {
        handler.removeCallbacks(cooldownTicker);
    }

    /**
     * Static class holding an explicit view reference; its run simply forwards each tick to
     * onCooldownTick.
     */
    private static final class CooldownTicker implements Runnable {
        private final LoginView view;

        CooldownTicker(LoginView view) {
            this.view = view;
        }

        @Override
        public void run() {
            view.onCooldownTick();
        }
    }
}
