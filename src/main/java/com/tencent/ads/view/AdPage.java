/*
 * Full-screen ad page that covers the current Activity with a title bar. Below the bar it shows
 * either a landing page in a WebView or a native middle page built from JSON, along with loading
 * and error overlays. A caller builds the page, attaches it with attachToCurrentActivity, and then
 * calls loadWebView with a URL or loadNative with a JSON URL. The fetched JSON comes back through
 * mHandler to addNativePage, whose more button opens the landing page in the system browser or in
 * the WebView. mHandler also removes the middle page 300 ms after a WebView load begins and hides
 * the spinner after a delay. Closing runs closePage, doClose and removeSelf, which detaches the
 * page, destroys the WebView and reports to AdPageListener and IAdQuality.
 */
package com.tencent.ads.view;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.TextUtils.TruncateAt;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.tencent.ads.data.AdItem;
import com.tencent.ads.data.AdParam;
import com.tencent.ads.service.AdPing;
import com.tencent.ads.service.AppAdConfig;
import com.tencent.ads.service.ImageLoad;
import com.tencent.ads.service.LoadService;
import com.tencent.ads.utility.AdSetting;
import com.tencent.ads.utility.SLog;
import com.tencent.ads.utility.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * 点击广告后显示的页面(包括中间页面)
 */
public class AdPage extends RelativeLayout {
    private static final String TAG = "AdPage";

    /**
     * Title shown while a page loads; onPageStarted and in-page link clicks set it again.
     */
    private static final String TEXT_LOADING = "正在载入...";
    private static final String TEXT_MORE = "了解更多 →";
    private static final String TEXT_EXCEPTION = "该页面无法正常访问";
    private static final String TEXT_EXCEPTION_TITLE = "推广页面";

    /**
     * Message codes for mHandler; handleMessage acts on the auto-dismiss, remove-middle-page and
     * JSON codes and ignores any other value.
     */
    private static final int MESSAGE_OPEN_PAGE = 1000;
    private static final int MESSAGE_AUTO_DISMISS_LOADING = 1003;
    private static final int MESSAGE_REMOVE_MIDDLE_PAGE = 1004;
    private static final int MESSAGE_GET_MIDDLE_PAGE_JSON = 1005;

    /**
     * Length in ms of both the slide-in in doOpen and the slide-out in doClose.
     */
    private static final int ANIM_DURATION = 200;
    /**
     * Values of mErrorType. ERROR_NETWORK picks the network error image and an empty title, while
     * ERROR_BLOCK picks the intercept image and the promotion title, and hides the WebView.
     */
    private static final int ERROR_NETWORK = 1;
    private static final int ERROR_BLOCK = 2;

    /**
     *  unique id
     */
    private static final int TitleId= 99;
    /**
     * WebViewId is set on each WebView that loadWebView creates, and RefreshId anchors the back
     * button's LEFT_OF rule, just as TitleId anchors every BELOW rule for content.
     */
    private static final int WebViewId = 101;
    private static final int RefreshId = 105;

    /**
     * Chooses which error page showErrorPage draws. Most callers set it just before the call, but
     * loadNative and addNativePage use the current value, which is ERROR_NETWORK unless a block
     * came first. The refresh button also reads it to tell a block from a network failure.
     */
    private int mErrorType = ERROR_NETWORK;

    private WebView mWebView;
    /**
     * Scroll container of the native middle page; addNativePage creates it and
     * MESSAGE_REMOVE_MIDDLE_PAGE or removeSelf removes it.
     */
    private ScrollView mScrollViewContent;
    /**
     * Error overlay, built on the first showErrorPage call and afterwards only switched between
     * VISIBLE and GONE.
     */
    private LinearLayout mLnrError;
    private TextView titleView;
    private ImageView progressImg;
    private ImageButton mImgBtnRefresh;
    private ImageButton mImgBtnPrevious;
    private ImageView mImgError;
    private Context mContext;
    /**
     * Layout params that place the error overlay and the middle page below the title bar; initView
     * builds them once.
     */
    private RelativeLayout.LayoutParams mParamsBlock;

    /**
     * Set only by closePage; removeSelf calls onLandingViewClosed only when it is true.
     */
    private boolean isNormalClosed = false;
    /**
     * Keeps removeSelf from running twice. attachToCurrentActivity resets it so the page can be
     * attached again, and hasLandingView reports its negation.
     */
    private boolean hasRemovedSelf = false;
    private AdPageListener mAdPageListener;

    /**
     * Written in onPageFinished when no error occurred; the back button restores it when it hides
     * the error overlay.
     */
    private String mLastTitle; //记录上一个有效的标题栏

    /**
     * Ad whose oid the mind ping reports and whose open-URL type can force the system browser; it
     * is null unless the AdItem constructor is used.
     */
    private AdItem mAdItem = null;

    /**
     * Optional quality callbacks; every use is null-checked.
     */
    private IAdQuality mAdQuality;

    /**
     * When true, attaching slides the page in, closing slides it out, and the close button runs
     * closePage. When false and a listener is set, the close button only calls
     * onCloseButtonClicked.
     */
    private boolean mUseAnim = true;

    public AdPage(Context context) {
        this(context, null, true);
    }

    public AdPage(Context context, boolean useAnim) {
        this(context, null, useAnim);
    }

    /**
     * The listener is stored before initialize because initView already reports
     * onLandingViewPresented to it.
     */
    public AdPage(Context context, AdPageListener adPageListener, boolean useAnim) {
        super(context);
        mContext = context;
        mAdPageListener = adPageListener;
        mUseAnim = useAnim;
        initialize();
    }

    /**
     * mAdItem is set after the delegated constructor, so it is still null while initView runs; it
     * is read only later, by pings and openLandingPage.
     */
    public AdPage(Context context, AdPageListener adPageListener, AdItem adItem) {
        this(context, adPageListener, true);
        mAdItem = adItem;
    }

    /**
     * 设置质量统计回调
     * @param quality
     */
    public void setQuality(IAdQuality quality) {
        mAdQuality = quality;
    }

    public IAdQuality getAdQuality() {
        return mAdQuality;
    }

    private void initialize() {
        // initParams runs before any view is built; the layout code below reads Utils.sDensity and
        // Utils.sWidth throughout.
        Utils.initParams(mContext);
        initView();
    }

    private RotateAnimation createAnimation() {
        // The image turns about its own center, one full turn every 2 s.
        RotateAnimation animation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        //circle time
        animation.setDuration(2000);
        // The rotation repeats until dismissLoadingView clears it; the linear interpolator keeps
        // the speed even, so the turns join without easing.
        animation.setRepeatCount(Animation.INFINITE);
        animation.setInterpolator(new LinearInterpolator());

        return animation;
    }

    /**
     * Builds the fixed parts: the white background, touch blocking, the title bar and the content
     * layout params. The WebView, error overlay and middle page are added later.
     */
    private void initView() {
        setBackgroundColor(Color.WHITE);

        //consume touch events
        setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes every touch, so nothing reaches the Activity views
                // beneath this overlay.
                return true;
            }
        });

        if (mAdPageListener != null) { //will show landing view
            mAdPageListener.onLandingViewPresented();
        }

        addTitleBar();

        //layout for content below the title bar
        mParamsBlock = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Content is anchored under the title bar, which works because addTitleBar has already
        // given the bar TitleId.
        mParamsBlock.addRule(RelativeLayout.BELOW, TitleId);
    }

    /**
     * 挂载AdPage
     */
    public void attachToCurrentActivity() {
        // The page fills the whole content area of the Activity.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);

        // Reset so that a page closed earlier counts as present again and can be removed again.
        hasRemovedSelf = false;

        try {
            // The cast fails when the context is not an Activity. That failure, like any error
            // from addContentView, is only reported through AdPing, and the method still goes on
            // to the animation.
            Activity activity = (Activity)mContext;
            // A view can have only one parent, so a page being reattached is detached first.
            if (getParent() != null) {
                ((ViewGroup)getParent()).removeView(this);
            }
            activity.addContentView(this, lp);
        } catch (Exception e) {
            AdPing.doExcptionPing(e, "attachToCurrentActivity");
        }

        if (mUseAnim) {
            doOpen();
        }
    }

    /**
     * The spinner is created on first use, centered over the whole page, and later calls reuse it.
     */
    private void showLoadingView() {
        if ( progressImg == null) {
            Drawable d = Utils.drawableFromAssets("images/ad_img_load.png", 1.0f);
            progressImg = new ImageView(mContext);
            progressImg.setImageDrawable(d);// 加载转圈图片

            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.CENTER_IN_PARENT);
            addView(progressImg, lp);
        }

        // isShown is false when the spinner is hidden or when the page itself is not on screen,
        // and only then is the rotation restarted. An already visible spinner keeps its running
        // animation.
        if (!progressImg.isShown()) {
            progressImg.setVisibility(View.VISIBLE);
            // Brought to the front because the WebView or middle page may have been added after
            // the spinner.
            progressImg.bringToFront();
            RotateAnimation progressAnim = createAnimation();
            progressImg.startAnimation(progressAnim);
        }

    }
    /**
     * Clearing the animation stops the endless rotation; GONE rather than removal lets
     * showLoadingView reuse the view.
     */
    private void dismissLoadingView() {
        if (progressImg != null && progressImg.isShown()) {
            progressImg.clearAnimation();
            progressImg.setVisibility(View.GONE);
        }

    }

    /**
     * add title bar
     */
    private void addTitleBar() {
        //title layout begin
        RelativeLayout trl = new RelativeLayout(mContext);
        // The id lets the WebView, error overlay and middle page be placed below this bar with
        // BELOW TitleId.
        trl.setId(TitleId);
        trl.setBackgroundColor(Color.WHITE);

        // The bar is 45 dp high; for example, at density 2.0 that is 90 px.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (45 * Utils.sDensity));
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        addView(trl, lp);
        // line
        if (AdSetting.CURRENT_APP != AdSetting.APP.NEWS) {
            // A 2 dp line image is drawn along the bottom of the bar for every app setting except
            // APP.NEWS.
            TextView txtLine = new TextView(mContext);
            lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (2 * Utils.sDensity));
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            txtLine.setBackgroundDrawable(Utils.drawableFromAssets("images/ad_title_line.png", 1.0f));
            trl.addView(txtLine, lp);
        }
        // exit button
        ImageButton exitImgBtn = createImageButton("images/ad_close.png");
        /**
         * exitImgBtn点击时不可用, 只能点击父容器
         */
        exitImgBtn.setClickable(false);
        // The 18 dp icon sits centered in a 24 dp clickable box, so the touch area is larger than
        // the icon itself.
        lp = new RelativeLayout.LayoutParams((int) (18 * Utils.sDensity),
                (int) (18 * Utils.sDensity));
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        RelativeLayout exit = new RelativeLayout(mContext);
        exit.addView(exitImgBtn, lp);
        exit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Without animation and with a listener, the listener decides how to close.
                // Otherwise the page closes itself, recycling middle-page images and sliding out
                // when animation is on.
                if (!mUseAnim && mAdPageListener != null) {
                    mAdPageListener.onCloseButtonClicked();
                } else {
                    closePage();
                }
            }
        });
        // GAP is 24 dp; it sizes the close box and sets both its left margin and the refresh
        // button's right margin.
        final int GAP = (int) (24 * Utils.sDensity);
        lp = new RelativeLayout.LayoutParams(GAP, GAP);
        lp.leftMargin = GAP;
        lp.addRule(RelativeLayout.CENTER_VERTICAL);
        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        trl.addView(exit, lp);
        // title view center
        FrameLayout titleLayout = new FrameLayout(mContext);
        // Title text starts as the loading text and later shows page titles, the middle-page title
        // or error titles, kept to one line with an ellipsis at the end.
        titleView = new TextView(mContext);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        titleView.setSingleLine();
        titleView.setEllipsize(TruncateAt.END);
        titleView.setGravity(Gravity.CENTER);
        titleView.setText(TEXT_LOADING);
        titleView.setTextColor(Color.rgb(26, 26, 26));
        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        flp.gravity = Gravity.CENTER;
        titleLayout.addView(titleView, flp);
        lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // 88 dp side margins keep the centered title clear of the close, back and refresh buttons.
        lp.leftMargin = (int) (88 * Utils.sDensity);
        lp.rightMargin = (int) (88 * Utils.sDensity);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        trl.addView(titleLayout, lp);

        // refresh button
        mImgBtnRefresh = createImageButton("images/ad_refresh.png");

        // The refresh button is 24 by 22 dp at the right edge and stays hidden until the first
        // onPageStarted.
        lp = new RelativeLayout.LayoutParams((int) (24 * Utils.sDensity),(int) (22* Utils.sDensity));
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lp.addRule(RelativeLayout.CENTER_VERTICAL);
        lp.setMargins(0, 0, GAP, 0);
        trl.addView(mImgBtnRefresh, lp);
        // The id lets the back button's LEFT_OF rule refer to this button.
        mImgBtnRefresh.setId(RefreshId);
        mImgBtnRefresh.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                SLog.v("refreshImgBtn onClick");
                // While the blocked-URL error page shows, the WebView is not reloaded. Only the
                // spinner runs, and MESSAGE_AUTO_DISMISS_LOADING hides it 2 s later.
                if (mLnrError != null && mLnrError.isShown() && mErrorType == ERROR_BLOCK) {
                    showLoadingView();
                    mHandler.sendEmptyMessageDelayed(MESSAGE_AUTO_DISMISS_LOADING, 2000);
                    return;
                }
                // Otherwise the current page is reloaded, which fires onPageStarted and hides any
                // network error page.
                if (mWebView != null)
                    mWebView.reload();
            }
        });
        mImgBtnRefresh.setVisibility(View.GONE);

        //back button
        mImgBtnPrevious = createImageButton("images/ad_back.png");

        // The back button is a 22 dp square placed 20 dp left of refresh. It stays hidden until a
        // click in the page or a blocked URL shows it.
        int space = (int) (22 * Utils.sDensity);
        lp = new RelativeLayout.LayoutParams(space, space);
        lp.addRule(RelativeLayout.CENTER_VERTICAL);
        lp.addRule(RelativeLayout.LEFT_OF, RefreshId);
        lp.setMargins(0, 0, (int) (20 * Utils.sDensity), 0);
        trl.addView(mImgBtnPrevious, lp);
        mImgBtnPrevious.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mWebView == null) {
                    return;
                }

                // With the error overlay showing, back first hides the overlay and returns to the
                // current WebView page instead of navigating. The button also hides when no
                // history is left.
                if (mLnrError != null && mLnrError.isShown()) {
                    mLnrError.setVisibility(View.GONE);

                    if (!mWebView.canGoBack()) {
                        mImgBtnPrevious.setVisibility(View.GONE);
                    }
                    // Restores the title that was shown before the error page replaced it.
                    titleView.setText(mLastTitle);
                    mWebView.setVisibility(View.VISIBLE);
                } else
                    mWebView.goBack();
            }
        });
        mImgBtnPrevious.setVisibility(View.GONE);
    }

    /**
     * The drawable set next replaces the transparent background, so the asset image forms the
     * whole face of the button.
     */
    private ImageButton createImageButton(String filePath) {
        ImageButton imgBtn = new ImageButton(mContext);
        imgBtn.setBackgroundColor(Color.TRANSPARENT);
        imgBtn.setBackgroundDrawable(Utils.drawableFromAssets(filePath, 1.0f));
        return imgBtn;
    }

    /**
     * 上报mind点击ping
     */
    private void doMindPing() {
        // Without an ad item there is no oid, so no ping is sent.
        if (mAdItem != null) {
            AdPing.getInstance().doMindPing(String.valueOf(mAdItem.getOid()), AdParam.ACTID_TYPE_PAGE);
        }
    }

    /**
     * 判断url中是否有tadmindclick=true参数, 有这个参数就是mind点击
     * @param url
     * @return
     */
    private boolean isMindClick(final String url) {
        String value = Utils.getValueFromLink(url, "tadmindclick");
        // Only the exact value "true" counts; a missing parameter or any other value does not.
        if ("true".equals(value)) return true;
        return false;
    }

    /**
     * 打开网页, 有可能是系统浏览器打开或是webview打开
     * @param url
     */
    private void openLandingPage(final String url) {
        // Browser path: the ad's open-URL type "1" forces the system browser even when the global
        // setting is the WebView; otherwise the AppAdConfig setting decides.
        int openWay = AppAdConfig.getInstance().getOpenLandingPageWay();
        String openUrlType = null;
        if (mAdItem != null) openUrlType = mAdItem.getOpenUrlType();
        if ("1".equals(openUrlType) || openWay == AppAdConfig.BROWSER) {//打开网页指令 或是全局设置
            openSystemBrowser(url);
        } else { // 本地webview直接打开
            // Removal of the middle page is scheduled only on the WebView path; with the browser
            // the middle page stays in place behind it.
            mHandler.sendEmptyMessageDelayed(MESSAGE_REMOVE_MIDDLE_PAGE, 300);
            loadWebView(url);
        }
    }

    /**
     * 调用系统的浏览器打开url
     * @param url
     */
    private void openSystemBrowser(final String url) {
        // A null URL does nothing, and when no app handles ACTION_VIEW for the URI a short toast
        // is shown instead.
        if (url != null) {
            try {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);    
                Uri uri = Uri.parse(url);
                intent.setData(uri);
                mContext.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Utils.shortToast("您还没安装浏览器");
            }
        }
    }

    /**
     * 判断是否是被拦截
     * @param url
     * @return true 被拦截, false 没有被拦截
     */
    private boolean blockUrl(final String url) {
        // For an intercepted URL the middle page is removed at once rather than after 300 ms, and
        // the blocked-URL error page takes the content area.
        if (Utils.isIntercepted(url)) {
            mHandler.sendEmptyMessage(MESSAGE_REMOVE_MIDDLE_PAGE);
            mErrorType = ERROR_BLOCK;
            showErrorPage();
            return true;
        }
        return false;
    }

    /**
     * 打开页面
     * @param url
     */
    public void loadWebView(final String url) {
        SLog.d(TAG, "loadWebView url: " + url);
        // A blocked URL stops here: no WebView is created and the landing-page timer is not
        // started.
        if (blockUrl(url)) return;
        mHandler.sendEmptyMessageDelayed(MESSAGE_REMOVE_MIDDLE_PAGE, 300);
        showLoadingView();

        // startLoadLp is ended by endLoadLp in onReceivedError, in onPageFinished for a
        // non-redirect load, or on a user click in shouldOverrideUrlLoading.
        if (mAdQuality != null) {
            mAdQuality.startLoadLp();
        }

        // A new WebView is created on every call, and mWebView is replaced with it; the previous
        // one is removed and destroyed first.
        if (mWebView != null) {
            removeView(mWebView);
            mWebView.destroy();
        }
        mWebView = new WebView(mContext);

        SLog.d(TAG, "loadWebView url:" + mImgBtnPrevious.isShown());

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Placed below the title bar, the same as the error overlay and the middle page.
        lp.addRule(RelativeLayout.BELOW, TitleId);
        addView(mWebView, lp);
        mWebView.setId(WebViewId);
        // JavaScript is on; the wide viewport with overview mode fits wide pages to the screen
        // width, and built-in zoom lets the user zoom.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        // removeJavascriptInterface exists only from API 11, so the removal of this interface is
        // guarded by the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mWebView.removeJavascriptInterface("searchBoxJavaBridge_");
        }
        mWebView.setWebChromeClient(new WebChromeClient() {
        });
        // The client keeps three flags for this WebView. isRedirect marks navigations that begin
        // before the current page finishes, isLoadFinished is set when a non-redirect load
        // finishes, and isPageError records a failed load until the next start or in-page
        // navigation.
        mWebView.setWebViewClient(new WebViewClient() {
            private boolean isRedirect;
            private boolean isLoadFinished;

            private boolean isPageError;

            @Override
            public void onReceivedError(WebView view, int errorCode,
                    String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // The landing-page timer ends on failure as well as on success.
                if (mAdQuality != null) {
                    mAdQuality.endLoadLp();
                }
                // isPageError keeps onPageFinished from writing the failed page's title over the
                // cleared title.
                isPageError = true;
                SLog.d(TAG, "onReceivedError: " + failingUrl);

                titleView.setText(null);
                mErrorType = ERROR_NETWORK;
                showErrorPage();
                // INVISIBLE keeps the WebView in the layout; the back button or the next page
                // start makes it visible again.
                mWebView.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Each new load counts as unfinished, so any navigation before its onPageFinished
                // is treated as a redirect.
                isLoadFinished = false;
                SLog.d("onPageStarted:" + url);
                // A new load, such as a refresh after a network error, hides the error page again.
                if (isPageError) {
                    if (mLnrError != null)
                        mLnrError.setVisibility(View.GONE);
                    view.setVisibility(View.VISIBLE);
                    isPageError = false;
                }
                // Refresh becomes available once any page has started.
                if(!mImgBtnRefresh.isShown())
                    mImgBtnRefresh.setVisibility(View.VISIBLE);

                titleView.setText(TEXT_LOADING);
                showLoadingView();
                // Fallback: the spinner is hidden after 3 s even if onPageFinished has not come
                // yet.
                mHandler.sendEmptyMessageDelayed(MESSAGE_AUTO_DISMISS_LOADING, 3000);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                SLog.d("onPageFinished:" + url);
                // Example: while page A loads, a redirect to B reaches shouldOverrideUrlLoading
                // and sets isRedirect. The next onPageFinished only clears that flag, and the one
                // after it sets isLoadFinished and calls endLoadLp.
                if (!isRedirect) {
                    isLoadFinished = true; //页面是否加载完毕后就不会有重定向了  该标志用于区分重定向和用户点击
                    if (mAdQuality != null) {
                        mAdQuality.endLoadLp();
                    }
                }
                isRedirect = false;

                // With no history the back button is made INVISIBLE.
                if (!view.canGoBack())
                    mImgBtnPrevious.setVisibility(View.INVISIBLE);
                // After an error the title stays cleared; otherwise the page title is shown and
                // saved for the back button.
                if (!isPageError) {
                    mLastTitle = view.getTitle();
                    titleView.setText(mLastTitle);
                }
                dismissLoadingView();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                SLog.d("shouldOverrideUrlLoading: " + url);
                // A hit-test result of a known type is taken as a user tap on page content, so
                // back becomes available and the landing-page timer ends.
                WebView.HitTestResult hit = view.getHitTestResult();
                if (hit != null && hit.getType() != WebView.HitTestResult.UNKNOWN_TYPE) {
                    SLog.d("shouldOverrideUrlLoading CLICK ");
                    mImgBtnPrevious.setVisibility(View.VISIBLE);
                    if (mAdQuality != null) {
                        mAdQuality.endLoadLp();
                    }
                }
                if (!isLoadFinished) {//页面还未加载完毕会有重定向的被认为是重定向
                   isRedirect = true;
                }

                // Blocked URLs are never loaded; the blocked-URL error page is shown and the
                // WebView is hidden behind it.
                if (Utils.isIntercepted(url)) {
                    mErrorType = ERROR_BLOCK;
                    showErrorPage();

                    return true;
                }

                // URLs accepted by Utils.isHttpUrl load in this same WebView. A mind ping is sent
                // for a non-redirect navigation whose URL carries tadmindclick=true.
                if (Utils.isHttpUrl(url)) {
                    if (!isRedirect && isMindClick(url)) {
                        doMindPing();
                    }
                    // Leaving an error state: the overlay is hidden and the WebView shown before
                    // the new load starts.
                    if (isPageError) {
                        if (mLnrError != null)
                            mLnrError.setVisibility(View.GONE);
                        mWebView.setVisibility(View.VISIBLE);
                    }
                    titleView.setText(TEXT_LOADING);
                    isPageError = false;
                    view.loadUrl(url);
                    return true;
                }

                // Any other URL goes to whichever app handles ACTION_VIEW, and failures are
                // ignored. Returning true means the WebView itself never loads it.
                try {
                    Uri uri = Uri.parse(url);
                    Intent it = new Intent(Intent.ACTION_VIEW, uri);
                    mContext.startActivity(it);
                } catch (Throwable e) {}

                return true;
            }
        });
        // Downloads are not handled in the WebView; the URL is handed to ACTION_VIEW, and an empty
        // URL or any failure does nothing.
        mWebView.setDownloadListener(new DownloadListener() {

            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition,
                    String mimetype, long contentLength) {
                if (!TextUtils.isEmpty(url)) {
                    try {
                        Uri uri = Uri.parse(url);
                        Intent it = new Intent(Intent.ACTION_VIEW, uri);
                        mContext.startActivity(it);
                    } catch (Throwable e) {}
                }
            }
        });
        // The first load starts only after all clients are set, so its callbacks are received.
        mWebView.loadUrl(url);
    }

    /**
     * 显示error页面
     */
    private void showErrorPage() {
        // The spinner is hidden first so it does not keep turning over the error image.
        dismissLoadingView();
        // The overlay is built once: an image above a fixed message, placed below the title bar
        // with mParamsBlock.
        if (mLnrError == null) {
            mLnrError = new LinearLayout(mContext);
            mLnrError.setGravity(Gravity.CENTER);
            mLnrError.setOrientation(LinearLayout.VERTICAL);
            mImgError = new ImageView(mContext);
            TextView txt = new TextView(mContext);
            txt.setGravity(Gravity.CENTER);
            txt.setText(TEXT_EXCEPTION);
            txt.setTextColor(Color.rgb(103, 110, 117));
            // The text size of 36 and the 75 gap below are raw pixels, not dp, so they do not
            // scale with density.
            txt.setTextSize(TypedValue.COMPLEX_UNIT_PX, 36);

            //add view
            LinearLayout.LayoutParams lnrParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            mLnrError.addView(mImgError, lnrParams);

            //fill gap
            lnrParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lnrParams.topMargin = 75;
            mLnrError.addView(txt, lnrParams);

            addView(mLnrError, mParamsBlock);
        }

        // A network error leaves the WebView as the caller set it and shows no title. A block
        // hides the WebView and shows back so the user can return to it, but only when a WebView
        // exists, since the back handler needs one.
        if (mErrorType == ERROR_NETWORK) {
            titleView.setText(null);
            mImgError.setBackgroundDrawable(Utils.drawableFromAssets("images/ad_network_error.png", 1.0f));
        } else {
            titleView.setText(TEXT_EXCEPTION_TITLE);
            if (mWebView != null) {
                mWebView.setVisibility(View.GONE);
                mImgBtnPrevious.setVisibility(View.VISIBLE);
            }
            mImgError.setBackgroundDrawable(Utils.drawableFromAssets("images/ad_intercept_error.png", 1.0f));
        }

        mLnrError.setVisibility(View.VISIBLE);
    }

    /**
     * 显示中间页
     * @param jsonUrl
     */
    public void loadNative(String jsonUrl) {
        SLog.d(TAG, "loadNative jsonurl: " + jsonUrl);
        // Each early exit below and in addNativePage ends the middle-page timer started here, as
        // does a completed build.
        if (mAdQuality != null) {
            mAdQuality.startLoadMp();
        }
        // A null URL shows the error page with whatever mErrorType holds, ERROR_NETWORK by
        // default.
        if (jsonUrl == null) {
            showErrorPage();
            if (mAdQuality != null) {
                mAdQuality.endLoadMp();
            }

            return;
        }

        showLoadingView();
        // The message is bound to mHandler with MESSAGE_GET_MIDDLE_PAGE_JSON, so handleMessage
        // passes a String obj to addNativePage on the handler's looper.
        Message msg = mHandler.obtainMessage(MESSAGE_GET_MIDDLE_PAGE_JSON);
        Utils.fetchMiddelPageJson(msg, jsonUrl);
    }

    /**
     * 添加中间页
     * @param jsonStr
     */
    private void addNativePage(String jsonStr) {
        // Empty JSON and JSON that parseMidPageJson rejects both end on the error page.
        if (TextUtils.isEmpty(jsonStr)) {
            showErrorPage();
            if (mAdQuality != null) {
                mAdQuality.endLoadMp();
            }

            return;
        }

        MiddlePageData page = MiddlePageData.parseMidPageJson(jsonStr);
        if (page == null) {
            showErrorPage();
            if (mAdQuality != null) {
                mAdQuality.endLoadMp();
            }

            return;
        }

        // A vertical column with 10 dp side padding and 18 dp top and bottom padding, later
        // wrapped in a scroll view.
        LinearLayout midPageLayout = new LinearLayout(mContext);
        midPageLayout.setOrientation(LinearLayout.VERTICAL);
        int leftPadding = (int) (10 * Utils.sDensity);
        int rightPadding = (int) (10 * Utils.sDensity);
        int topPadding = (int) (18 * Utils.sDensity);
        int bottomPadding = (int) (18 * Utils.sDensity);
        midPageLayout.setPadding(leftPadding, topPadding, rightPadding, bottomPadding);

        String head = page.getHead();
        // contents and types are read in parallel by index; the type at each index decides how the
        // content at the same index is shown.
        final String[] contentArray = page.getContents();
        final String[] typeArray = page.getTypes();
        final String clickUrl = page.getClickUrl();

        titleView.setText(page.getTitle());
        TextView headView = new TextView(mContext);
        headView.setTextColor(0xff2f3135);
        headView.setTypeface(Typeface.DEFAULT_BOLD);
        headView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
        headView.setText(head);
        LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        midPageLayout.addView(headView, lp1);

        // Only "txt" and "img" entries produce views; entries of any other type are skipped.
        for (int i = 0; i < contentArray.length; i++) {
            String type = typeArray[i];
            if ("txt".equals(type)) {
                final String content = contentArray[i];
                TextView contentView = new TextView(mContext);
                contentView.setTextColor(0xff2f3135);
                contentView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                // Two ideographic spaces indent the first line of each paragraph.
                contentView.setText("　　" + content);
                // Adds 3 px to each line and multiplies the normal line height by 1.2.
                contentView.setLineSpacing(3, 1.2f);
                lp1 = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lp1.topMargin = (int) (10 * Utils.sDensity);
                lp1.bottomMargin = (int) (10 * Utils.sDensity);
                midPageLayout.addView(contentView, lp1);
            } else if ("img".equals(type)) {
                final String content = contentArray[i];
                // A bundled placeholder shows first; a tap retries the load, and a loaded image
                // replaces the placeholder and turns off its clicks.
                final ImageView imgView = new ImageView(mContext);
                Bitmap bm = Utils.bitmapFromAssets(mContext, "images/ad_placeholder.png");
                if (bm != null) {
                    setAdImage(imgView, bm);
                }
                imgView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        loadImage(imgView, content);
                    }
                });
                // The first load starts at once, without waiting for a tap.
                loadImage(imgView, content);
                lp1 =
                        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                lp1.topMargin = (int) (10 * Utils.sDensity);
                lp1.bottomMargin = (int) (10 * Utils.sDensity);
                lp1.gravity = Gravity.CENTER;
                midPageLayout.addView(imgView, lp1);
            }
        }

        TextView moreView = new TextView(mContext);
        moreView.setGravity(Gravity.CENTER);
        moreView.setTextColor(0xff2f3135);
        moreView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        moreView.setText(TEXT_MORE);
        // The more button reaches the landing page through doMindClick with the page's click URL.
        moreView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                doMindClick(clickUrl);
            }
        });
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(Color.WHITE);
        // A 1 px grey border on a white fill.
        gd.setStroke(1, 0xffc7c9c8);
        moreView.setBackgroundDrawable(gd);
        lp1 = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, (int)(55 * Utils.sDensity));
        lp1.topMargin = (int) (10 * Utils.sDensity);
        midPageLayout.addView(moreView, lp1);

        // Added below the title bar, where it stays until MESSAGE_REMOVE_MIDDLE_PAGE or removeSelf
        // removes it.
        mScrollViewContent = new ScrollView(mContext);
        mScrollViewContent.setBackgroundColor(0xfff3f4f4);
        mScrollViewContent.addView(midPageLayout);

        addView(mScrollViewContent, mParamsBlock);
        if (mAdQuality != null) {
            mAdQuality.endLoadMp();
        }
    }

    /**
     * Slides the page up from one full height of its own below into place over ANIM_DURATION ms;
     * fillAfter keeps the end position.
     */
    private void doOpen() {
        TranslateAnimation animation =
                new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                        Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0);
        animation.setDuration(ANIM_DURATION);
        animation.setFillAfter(true);
        startAnimation(animation);
    }

    /**
     * 结合用户提供的bitmap和屏幕的宽度,适配成所需要的图片(宽度一致,高度按比例);
     * @param imgView 渲染的imageview
     * @param bitmap 用户提供的bitmap
     */
    private void setAdImage(ImageView imgView, Bitmap bitmap) {
        // The width is the screen width less 10 dp, and the height keeps the aspect ratio. For
        // example, with a 720 px screen, density 2.0 and a 400x300 bitmap, the width is 700 and
        // the height is (int)(0.75 * 700) = 525.
        int width = Utils.sWidth - (int)(10 * Utils.sDensity);
        double ratio = bitmap.getHeight() * 1.0 / bitmap.getWidth();
        int height = (int) (ratio * width);
        Bitmap resizedBitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
        // createScaledBitmap can return the source itself when no scaling is needed, so only a
        // distinct source is recycled.
        if (resizedBitmap != bitmap) {
            bitmap.recycle();
        }

        // The previous bitmap is kept in the tag and recycled only after the new one is set, so
        // the view never draws a recycled bitmap; recycleBitmaps relies on the same tag.
        Object tag = imgView.getTag();
        imgView.setImageBitmap(resizedBitmap);
        if (tag instanceof Bitmap) {
            ((Bitmap) tag).recycle();
        }
        imgView.setTag(resizedBitmap);
    }

    /**
     * 中间页面mind点击, 点击后打开网页
     * @param clickUrl 中间页面mind点击的url
     */
    private void doMindClick(String clickUrl) {
        // A null or empty URL does nothing, not even a ping.
        if (clickUrl == null || clickUrl.equals("")) return;
        SLog.d(TAG, "mind click: " + clickUrl);
        doMindPing();

        try {
            // clickUrl is URL-decoded as UTF-8 before opening; UTF-8 is a required charset on
            // Java, so the catch is not reached in practice.
            String url = URLDecoder.decode(clickUrl, "UTF-8");
            openLandingPage(url);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

    }

    /**
     * Built with the no-argument Handler, so it runs on the looper of the thread that constructs
     * the page, and delayed UI changes and the JSON result pass through it.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (msg == null) return;
            switch (msg.what) {
                case MESSAGE_AUTO_DISMISS_LOADING:
                    dismissLoadingView();
                    break;
                case MESSAGE_REMOVE_MIDDLE_PAGE:
                    removeView(mScrollViewContent);
                    //回收图片
                    recycleBitmaps();
                    break;
                case MESSAGE_GET_MIDDLE_PAGE_JSON:
                    if (msg.obj instanceof String) {
                        addNativePage(msg.obj.toString());
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Manual close: recycle middle-page bitmaps, mark the close as normal so onLandingViewClosed
     * fires, then slide out.
     */
    private void closePage() {
        //回收图片
        recycleBitmaps();
        isNormalClosed = true;
        doClose();
    }
    /**
     * onLandingViewWillClose fires before the slide-out; with animation on, removal waits for the
     * end of the animation.
     */
    private void doClose() {
        if (mAdPageListener != null) {
            mAdPageListener.onLandingViewWillClose();
        }
        if (mUseAnim) {
            TranslateAnimation animation =
                    new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                            Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1);
            animation.setDuration(ANIM_DURATION);
            animation.setFillAfter(true);
            startAnimation(animation);
            animation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    removeSelf();
                }
            });
        } else {
            removeSelf();
        }
    }

    /**
     * Public close; it takes the same path as the close button when animation is on.
     */
    public void closeLandingView() {
        closePage();
    }

    /**
     * True from construction or attach until removeSelf runs.
     */
    public boolean hasLandingView() {
        SLog.d(TAG, "hasLandingView " + !hasRemovedSelf);
        return !hasRemovedSelf;
    }

    private void removeSelf() {
        // Runs at most once per attach. It reports exit to quality, detaches from the Activity,
        // removes the content views and destroys the WebView.
        if (hasRemovedSelf) return;
        SLog.d(TAG, "doRemove");
        hasRemovedSelf = true;

        if (mAdQuality != null) {
            mAdQuality.exit();
        }

        //notice: detach self
        if (getParent() != null) {
            ((ViewGroup)getParent()).removeView(this);
        }

        removeView(mWebView);
        removeView(mLnrError);
        removeView(mScrollViewContent);

        if (mWebView != null) {
            mWebView.destroy();
        }

        if (mAdPageListener != null && isNormalClosed) {
            mAdPageListener.onLandingViewClosed();
        }
    }

    /**
     * 加载图片
     */
    private void loadImage(final ImageView imgView, String imgUrl) {
        // A new ImageLoad is made for each call, so a retry tap starts a fresh request.
        final ImageLoad load = new ImageLoad(imgUrl);

        load.setLoadListener(new ImageLoad.LoadListener() {

            @Override
            public void onReceived(final Bitmap bitmap) {
                // A load that has been canceled is ignored.
                if (load.isCanceled()) return;

                if (bitmap != null) {
                    // Posted to this view's queue so the ImageView is changed on the UI thread.
                    post(new Runnable() {

                        @Override
                        public void run() {
                            // Once an image arrives, the retry tap is turned off.
                            imgView.setClickable(false);
                            setAdImage(imgView, bitmap);
                        }
                    });
                }
            }
        });

        LoadService.getInstance().loadImage(load);
    }

    /**
     * 关闭中间页面的时候需要回收中间页面使用到的bitmap
     */
    private void recycleBitmaps() {
        // Walks only the direct ImageView children of the middle-page column and frees each bitmap
        // held in a tag. Clearing the tag means setAdImage never recycles the same bitmap twice.
        if (mScrollViewContent != null && mScrollViewContent.getChildCount() >= 1) {
            View child = mScrollViewContent.getChildAt(0);
            if (child instanceof ViewGroup && child != mLnrError) {
                ViewGroup vgMp = (ViewGroup) child;
                int count = vgMp.getChildCount();
                View item;
                for (int i = 0; i < count; i++) {
                    item = vgMp.getChildAt(i);
                    if (item instanceof ImageView) {
                        ImageView img = (ImageView) item;
                        Object tag = img.getTag();
                        if (tag instanceof Bitmap) {
                            // The view drops its reference before the bitmap is recycled, so it
                            // will not draw a recycled bitmap.
                            img.setTag(null);
                            img.setImageBitmap(null);
                            ((Bitmap) tag).recycle();
                        }
                    }
                }
            }
        }
    }

    /**
     * Quality callbacks: startLoadLp and endLoadLp time landing-page loads, startLoadMp and
     * endLoadMp time the middle page, and removeSelf calls exit.
     */
    public static interface IAdQuality {
        /**
         * 开始加載落地页.
         */
        public void startLoadLp();
        /**
         * 結束加載落地页.
         */
        public void endLoadLp();
        /**
         * 开始加載中介页.
         */
        public void startLoadMp();
        /**
         * 結束加載中介页.
         */
        public void endLoadMp();
        /**
         * 点击退出了.
         */
        public void exit();
    }
}
