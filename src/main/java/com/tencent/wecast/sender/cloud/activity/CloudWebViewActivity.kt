package com.tencent.wecast.sender.cloud.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.util.Base64
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.tencent.wecast.sender.cloud.R
import com.tencent.wecast.utils.LogUtil
import com.tencent.wecast.utils.NetworkUtil
import java.net.URLDecoder
import kotlin.text.Charsets

class CloudWebViewActivity : BaseActivity() {

    /**
     * Extra keys shared with callers: TITLE, WEB_URL, CHANGE_CROP, CLICK_CHANGE_CORP and
     * INIT_TEXT_HTML are read on launch, while CORP_TOKEN, CONFIG_CENTER_URL and CORP_AUTH_URL
     * name extras of the bind result.
     */
    companion object {
        const val TAG = "CloudWebViewActivity"
        const val TITLE = "title"
        const val WEB_URL = "webUrl"
        const val PRIVACY_POLICY = "https://docs.example/privacypolicy.html"
        const val SERVICE_AGREEMENT = "https://docs.example/eula.html"
        const val FEEDBACK = "https://feedback.example/products/PRODUCT_ID"
        const val CORP_TOKEN = "corpToken"
        const val CONFIG_CENTER_URL = "configCenterUrl"
        const val CORP_AUTH_URL = "corpAuthUrl"
        const val CHANGE_CROP = "changeCrop"
        const val TOKEN_SIGN = "tokenSign"
        const val CLICK_CHANGE_CORP = "clickChangeCorp"
        const val INIT_TEXT_HTML = "textHtml"
    }

    private var mBtnClose: ImageView? = null
    private var mTvTitle: TextView? = null
    private var mWebView: WebView? = null
    private var mProgressBar: ProgressBar? = null

    /**
     * Launch URL from the Intent. onBackPressed compares it with the current history entry, and
     * HTML mode shows it as text.
     */
    private var mUrl: String? = null
    /**
     * Both flags are copied from the launch Intent and echoed back unchanged in the bind result.
     */
    private var mIsChangeCorp = false
    private var mIsClickChangeCorp = false

    @SuppressLint("SetJavaScriptEnabled")
    private fun initView() {
        mBtnClose = findViewById(R.id.btn_wv_close)
        mTvTitle = findViewById(R.id.tv_webview_title)
        mWebView = findViewById(R.id.wv_wecast)
        mProgressBar = findViewById(R.id.pb_webview)

        mBtnClose?.setOnClickListener {
            onBackPressed()
        }
    }

    /**
     * Runs before any load call in onCreate, so the settings and both clients already apply to the
     * first page.
     */
    private fun initWebView() {
        mWebView?.settings?.setSupportZoom(true)
        mWebView?.settings?.builtInZoomControls = false
        mWebView?.settings?.useWideViewPort = true
        mWebView?.settings?.layoutAlgorithm = WebSettings.LayoutAlgorithm.SINGLE_COLUMN
        mWebView?.settings?.loadWithOverviewMode = true
        mWebView?.settings?.javaScriptEnabled = true
        mWebView?.settings?.domStorageEnabled = true
        val appCacheDir: String = applicationContext.getCacheDir().absolutePath
        mWebView?.settings?.setAppCachePath(appCacheDir)
        mWebView?.settings?.setAppCacheEnabled(true)

        mWebView?.setWebViewClient(object : WebViewClient() {
            // Returning true consumes a bind link, so the WebView never tries to load the custom
            // scheme. Every other URL returns false and loads normally in this WebView.
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                // Bind scheme carries Base64-encoded corp parameters back to the caller
                if (url != null && url.startsWith("wecast://bind")) {
                    val uri = Uri.parse(url)
                    if (uri != null) {
                        LogUtil.withTag(TAG).verbose("url: $uri")
                        val corpTk = decodeSchemeParam(
                            uri.getQueryParameter("ct")
                        )
                        val corpName = decodeSchemeParam(
                            uri.getQueryParameter("cn")
                        )
                        val tokenKey = decodeSchemeParam(
                            uri.getQueryParameter("tk")
                        )
                        val platformStr = decodeSchemeParam(
                            uri.getQueryParameter("pf")
                        )
                        // Text such as "1" becomes 1. A missing pf, like a missing ct, leads to
                        // the error branch, which falls through to return false.
                        val platform = platformStr?.toInt()
                        if (corpTk == null || platform == null) {
                            LogUtil.withTag(TAG).error("scheme url error")
                        } else {
                            var configCenterUrl: String? = null
                            var corpAuthUrl: String? = null
                            // Only platform 1 reads the corp-auth and config-center URLs. For any
                            // other value both stay null, and their extras are left out.
                            if (platform == 1) {
                                corpAuthUrl = decodeSchemeParam(
                                    uri.getQueryParameter("cau")
                                )
                                configCenterUrl = decodeSchemeParam(
                                    uri.getQueryParameter("ccu")
                                )
                            }
                            val intent = Intent()
                            intent.putExtra(CHANGE_CROP, mIsChangeCorp)
                            intent.putExtra(CLICK_CHANGE_CORP, mIsClickChangeCorp)
                            intent.putExtra(CORP_TOKEN, corpTk)
                            intent.putExtra("corpName", corpName)
                            intent.putExtra("tokenKey", tokenKey)
                            // Null or empty URLs are skipped, so the receiver sees the extra only
                            // when it has content.
                            if (!TextUtils.isEmpty(configCenterUrl)) {
                                intent.putExtra(CONFIG_CENTER_URL, configCenterUrl)
                            }
                            if (!TextUtils.isEmpty(corpAuthUrl)) {
                                intent.putExtra(CORP_AUTH_URL, corpAuthUrl)
                            }
                            // When this is not a corp change, the result Intent also carries
                            // clear-task and clear-top flags.
                            if (!mIsChangeCorp) {
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            }
                            // setResult must come before finish for the caller to receive this
                            // data.
                            setResult(Activity.RESULT_OK, intent)
                            finish()
                            return true
                        }
                    }
                }
                return false
            }

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                super.onReceivedError(view, request, error)
                // Hides the bar when a load error is reported, in addition to the hide at progress
                // 100.
                mProgressBar?.visibility = View.GONE
            }
        })
        mWebView?.setWebChromeClient(object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                // At 100 the bar is hidden. Any smaller value shows the bar with that progress.
                if (newProgress == 100) {
                    mProgressBar?.visibility = View.GONE
                } else {
                    mProgressBar?.visibility = View.VISIBLE
                    mProgressBar?.progress = newProgress
                }
                super.onProgressChanged(view, newProgress)
            }
        })
    }

    /**
     * Undoes three layers in order: URL-decode the text, Base64-decode it into bytes, read those
     * bytes as UTF-8, then URL-decode again. Example: "YSti" stays "YSti", Base64 gives "a+b", and
     * the final URL-decode gives "a b". Null input returns null.
     */
    private fun decodeSchemeParam(sourceStr: String?): String? {
        if (sourceStr == null) {
            return null
        }
        val decodedBytes = Base64.decode(URLDecoder.decode(sourceStr, Charsets.UTF_8.name()), Base64.NO_WRAP)
        val decodedStr = String(decodedBytes, Charsets.UTF_8)
        return URLDecoder.decode(decodedStr, Charsets.UTF_8.name())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.wecast_activity_webview)
        mIsClickChangeCorp = intent.getBooleanExtra(CLICK_CHANGE_CORP, false)
        mIsChangeCorp = intent.getBooleanExtra(CHANGE_CROP, false)
        mUrl = intent.getStringExtra(WEB_URL)
        initView()
        // The title changes only when the extra is non-empty. Otherwise the layout's own text
        // stays.
        if (!TextUtils.isEmpty(intent.getStringExtra(TITLE))) {
            mTvTitle?.text = intent.getStringExtra(TITLE)
        }
        initWebView()
        // In HTML mode the URL is shown rather than loaded. Title and URL are HTML-escaped, so a
        // character like < appears as text instead of forming markup. A null mUrl renders as
        // "null".
        if (intent.getBooleanExtra(INIT_TEXT_HTML, false)) {
            val mimeType = "text/html"
            val encoding = "utf-8"
            val html = "<html>\n" +
                "    <head>\n" +
                "        <meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">\n" +
                "        <title>${TextUtils.htmlEncode((mTvTitle?.text ?: "").toString())}</title>\n" +
                "    </head>\n" +
                "    <body>\n" +
                "        <p style=\"font-size:40px\">${TextUtils.htmlEncode(mUrl.toString())}</p> " +
                "    </body>\n" +
                "</html>"
            LogUtil.verbose("webview html content: $html")
            // Renders the built string directly with no base URL, so no network request is made
            // for the page itself.
            mWebView?.loadDataWithBaseURL(null, html, mimeType, encoding, null)
        } else {
            LogUtil.verbose("webview url: $mUrl")
            mWebView?.loadUrl(mUrl!!)
        }
    }

    override fun onBackPressed() {
        // originalUrl is the address the current entry was first requested with, before any
        // redirect.
        val url = mWebView?.copyBackForwardList()?.currentItem?.originalUrl
        // Goes back in page history only when the network is up, history exists and the current
        // entry's original URL differs from the launch URL. Otherwise the default back handling
        // closes the activity. For example, if mUrl redirected elsewhere, originalUrl still equals
        // mUrl, so back closes the screen.
        if (NetworkUtil.isNetworkAvailable(applicationContext) && mWebView != null &&
            mWebView?.canGoBack() as Boolean && !url.equals(mUrl)
        ) {
            mWebView?.goBack()
        } else {
            super.onBackPressed()
        }
    }
}
