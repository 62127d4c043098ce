/*
 * Shows an about screen with the app version, two links that open CloudWebViewActivity with a
 * title and a page address, and a close icon that acts as back. onCreate tints the status bar,
 * inflates the layout and only then calls initView. initView looks up the views and registers this
 * activity as their single click listener, and onClick tells the three apart by view id.
 */
package com.tencent.wecast.sender.cloud.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.tencent.wecast.WeCastUIConfigManager
import com.tencent.wecast.sender.cloud.R
import com.tencent.wecast.sender.cloud.corpauth.StatusBarHelper
import com.tencent.wecast.utils.LogUtil

class CloudAboutUsActivity : BaseActivity(), View.OnClickListener {

    companion object {
        private const val TAG = "CloudAboutUsActivity"
    }

    private var mTvVersion: TextView? = null
    private var mTvServiceAgreement: TextView? = null
    private var mTvPrivacyProtocol: TextView? = null
    private var mBtnClose: ImageView? = null

    private fun initView() {
        mTvVersion = findViewById(R.id.tv_about_us_version)
        mTvServiceAgreement = findViewById(R.id.tv_about_us_service_agreement)
        mTvPrivacyProtocol = findViewById(R.id.tv_about_us_privacy_protocol)
        mBtnClose = findViewById(R.id.btn_close)

        // The version string resource serves as a format template whose placeholder is filled with
        // the installed version name.
        mTvVersion?.text = baseContext.getString(R.string.wecast_version).let { String.format(it, getAppVersionName(baseContext)) }
        mTvServiceAgreement?.setOnClickListener(this)
        mTvPrivacyProtocol?.setOnClickListener(this)
        mBtnClose?.setOnClickListener(this)
    }

    private fun getAppVersionName(context: Context): String {
        // This value is returned unchanged when the package lookup throws.
        var versionName = "0.0.0.0"
        try {
            versionName = context.packageManager.getPackageInfo(context.applicationContext.packageName, 0).versionName!!
        } catch (e: Exception) {
            LogUtil.withTag(TAG).error("getAppVersionName e = $e")
        }

        return versionName
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Uses the background colour from the UI config manager when it has one, otherwise the
        // about-us colour resource.
        StatusBarHelper.setStatusBarColor(this, WeCastUIConfigManager.getInstance().getBackgroundColorOr(ContextCompat.getColor(applicationContext, R.color.wecast_about_us_bg_color)))
        StatusBarHelper.setLightMode(this, true)
        setContentView(R.layout.wecast_activity_about_us)
        // Must follow setContentView, because the lookups in initView need the inflated layout.
        initView()

    }

    override fun onClick(v: View?) {
        // A null view matches no branch, so the click is ignored.
        when (v?.id) {
            R.id.tv_about_us_service_agreement -> {
                // The two link branches differ only in the title resource and the page address
                // passed as extras.
                val intent = Intent(this, CloudWebViewActivity::class.java)
                intent.putExtra("title", getString(R.string.wecast_service_agreement))
                intent.putExtra("webUrl", CloudWebViewActivity.SERVICE_AGREEMENT)
                startActivity(intent)
            }
            R.id.tv_about_us_privacy_protocol -> {
                val intent = Intent(this, CloudWebViewActivity::class.java)
                intent.putExtra("title", getString(R.string.wecast_privacy_protocol))
                intent.putExtra("webUrl", CloudWebViewActivity.PRIVACY_POLICY)
                startActivity(intent)
            }
            R.id.btn_close -> {
                onBackPressed()
            }
        }
    }
}
