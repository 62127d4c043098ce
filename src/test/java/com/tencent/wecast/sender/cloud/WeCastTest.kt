/*
 * Drives the public WeCast calls from a plain host Activity under Robolectric, then checks the
 * screens, dialogs, EventBus events and cast-state callbacks that follow. fresh() stops any
 * earlier run, clears the local cache and sticky events, resets the update and notification flags,
 * and records every cast state into `states`. close() closes each controller that was built and
 * restores the locale and UI config. The helpers are meant to be chained in order: run() returns
 * the splash, answer() settles its permission request, next() moves to the activity it started,
 * and toMain() does all three to reach the main screen.
 */
package com.tencent.wecast.sender.cloud

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import com.tencent.wecast.WeCastConfigManager
import com.tencent.wecast.WeCastUIConfigManager
import com.tencent.wecast.jni.CppBridge
import com.tencent.wecast.jni.MessageCodec
import com.tencent.wecast.sender.cloud.activity.CloudMainActivity1
import com.tencent.wecast.sender.cloud.activity.CloudMainActivity2
import com.tencent.wecast.sender.cloud.activity.CloudSplashActivity
import com.tencent.wecast.sender.cloud.bean.WeCastInfo
import com.tencent.wecast.sender.cloud.corpauth.CloudSender
import com.tencent.wecast.sender.cloud.corpauth.CloudSender.JniSenderHost.JniCalls
import com.tencent.wecast.sender.cloud.service.NotificationService
import com.tencent.wecast.service.message.DeviceStatusMessage
import com.tencent.wecast.service.message.ConfigUpdateEvent
import com.tencent.wecast.service.message.ExitCastViewEvent
import com.tencent.wecast.service.message.LoginFailedEvent
import com.tencent.wecast.utils.EventBusHelper
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** The public WeCast calls, made from a host Activity, through the screens and the native stand-in. */
@RunWith(RobolectricTestRunner::class)
class WeCastTest {
    /**
     * Keeps exit and login-failure events as short strings in the order they arrive, so one
     * assertion checks both which events came and their order; it only hears events after a test
     * registers it, and close() unregisters it.
     */
    class Recorder {
        val got = mutableListOf<String>()
        @Subscribe fun on(e: ExitCastViewEvent) { got += "exit ${e.exitCode}" }
        @Subscribe fun on(e: LoginFailedEvent) { got += "login failed ${e.errorCode}" }
    }

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Every controller made by build(), so close() can close each one and next() can find the
     * controller of the activity being left.
     */
    private val built = mutableListOf<ActivityController<*>>()
    /**
     * Cast states passed to the listener set in fresh(), in arrival order; tests compare the whole
     * list.
     */
    private val states = mutableListOf<Int>()
    private val recorder = Recorder()
    private lateinit var host: Activity

    @Before
    fun fresh() {
        // WeCast keeps its state across test instances, so stopping first means a run left over
        // from an earlier test cannot send this one straight to the main screen.
        WeCast.stop()
        CppBridge.callJni("resetLocalCache")
        // A ConfigUpdateEvent posted sticky by one test would otherwise reskin the main screens of
        // later tests.
        EventBus.getDefault().removeAllStickyEvents()
        WeCast.enableSDKUpdate(true)
        WeCast.setUsingCastingNotification(false)
        WeCast.setCastStateChangeListener(object : WeCastInfo.OnCastStateChangeListener {
            override fun onChanged(state: Int) { states += state }
        })
        // The host is a bare Activity; build() loads its class from the intent's component like
        // any started screen.
        host = build(Intent(app, Activity::class.java))
    }

    @After
    fun close() {
        // Controllers are closed before WeCast.stop(), so the screens are already gone when the
        // stop happens.
        built.forEach { it.close() }
        WeCast.stop()
        EventBusHelper.unregister(recorder)
        // Locale and UI config are process-wide singletons; restoring zh-CN and a null config
        // keeps setLanguage and reskin tests from changing the text and layout that later tests
        // assert.
        WeCastConfigManager.getInstance().setLocaleIndex(WeCast.LANGUAGE_ZH_CN)
        WeCastUIConfigManager.getInstance().updateConfig(null)
    }

    private fun build(intent: Intent): Activity {
        // The class comes from the intent's explicit component, so an implicit intent throws here;
        // next() only passes intents that have a component.
        val type = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        // setup() carries the activity through to resumed and visible before it is returned, and
        // the controller is kept for close() and next().
        return Robolectric.buildActivity(type, intent).setup().also { built += it }.get()
    }

    /**
     * Advances the paused main looper's clock by `seconds` and runs what becomes due; with the
     * default 0 it only runs tasks that are already due.
     */
    private fun idle(seconds: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /** The activity `from` started, as Android brings it: `from` pauses, the new one is created and resumed. */
    private fun next(from: Activity): Activity? {
        // Each nextStartedActivity call removes one recorded intent and returns null once none are
        // left, which ends the sequence; intents without a component, such as a URL view, are
        // skipped.
        val intent = generateSequence { shadowOf(from).nextStartedActivity }.firstOrNull { it.component != null }
        // Pausing the source first matches the order Android uses; `first` throws if `from` was
        // not made through build().
        return intent?.let { built.first { it.get() === from }.pause(); build(it) }
    }

    /** WeCast.run from the host: the splash it opens. */
    private fun run(auth: String = "auth-1", mirror: Boolean = true, listener: WeCast.OnWeCastRunListener? = null): Activity {
        // `mirror` picks the main screen: true leads to CloudMainActivity2 and false to
        // CloudMainActivity1 in these tests.
        WeCast.run(host, "corp-1", auth, "Alice", listener, mirror)
        idle()
        // The !! fails the test at once if WeCast.run started no splash.
        return next(host)!!
    }

    /** Answers the splash's permission request as the user would. */
    private fun answer(splash: Activity, result: Int = PackageManager.PERMISSION_GRANTED) {
        val asked = shadowOf(splash).lastRequestedPermission
        // Granting on the application shadow as well keeps later permission checks in line with
        // the result passed to the splash.
        if (result == PackageManager.PERMISSION_GRANTED) shadowOf(app).grantPermissions(*asked.requestedPermissions)
        // One result per requested permission, all with the same value, e.g. a single
        // WRITE_EXTERNAL_STORAGE request gets a one-element array.
        splash.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size) { result })
        // One second of looper time lets the splash's delayed steps after the answer, such as
        // starting the main screen, run before the caller looks for it.
        idle(1)
    }

    private fun toMain(mirror: Boolean = true): Activity {
        val splash = run(mirror = mirror)
        answer(splash)
        return next(splash)!!
    }

    /**
     * The cast fails if the latest dialog is not an AlertDialog, or if no dialog has shown.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun message() = dialog().findViewById<TextView>(android.R.id.message)!!.text.toString()

    @Test
    fun runGoesThroughSplashPermissionAndLoginToTheMainScreenAndAgainBringsItToTheFront() {
        val splash = run()
        assertTrue(splash is CloudSplashActivity)
        // single() also asserts that exactly one permission is requested.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(splash).lastRequestedPermission.requestedPermissions.single())
        answer(splash)
        val main = next(splash)!!
        assertTrue(main is CloudMainActivity2 && !main.isFinishing)
        // The version line is the SDK version followed by one space, so the assertion includes the
        // trailing space.
        assertEquals("${WeCast.version()} ", main.findViewById<TextView>(R.id.tv_version_and_env)!!.text)
        assertTrue(WeCast.isRunning() && !WeCast.isCasting())
        // Only READY is recorded: reaching the main screen does not start a cast.
        assertEquals(listOf(WeCast.CAST_STATE_READY), states)

        // A second run while the main screen is alive starts it again from the host instead of
        // opening a new splash.
        WeCast.run(host, "corp-1", "auth-2", "Alice")
        assertEquals(CloudMainActivity2::class.java.name, shadowOf(host).nextStartedActivity.component!!.className)
    }

    @Test
    fun withoutMirrorTheMainScreenIsMain1WhereALimitedSsidStopsACastOnAnotherWifi() {
        val splash = run(mirror = false)
        WeCastConfigManager.getInstance().setCastScheme(2) // a config that keeps scheme 2: the template still rules
        answer(splash)
        val main = next(splash)!!
        assertTrue(main is CloudMainActivity1 && !main.isFinishing)

        // The limit set after the screen opens still applies to the next confirm, whose dialog
        // names the required SSID.
        WeCast.setLimitSSID("office-wifi")
        main.findViewById<View>(R.id.btn_confirm)!!.performClick()
        assertEquals(main.getString(R.string.wecast_connect_the_wifi_tips, "office-wifi"), message())
    }

    @Test
    fun stopWhileCastingEndsTheCastReleasesClosesTheScreenAndTellsTheListener() {
        val main = toMain()
        // The animation set here is what the main screen uses when WeCast.stop() closes it,
        // checked below.
        WeCast.setCastingBackAnim(android.R.anim.slide_out_right)
        JniCalls.enterCast("1234")
        idle()
        assertTrue(WeCast.isCasting())
        // Even while casting, a repeated run brings the main screen forward rather than a splash.
        WeCast.run(host, "corp-1", "auth-1", "Alice")
        assertEquals(CloudMainActivity2::class.java.name, shadowOf(host).nextStartedActivity.component!!.className)

        // Registered only now, so the recorder sees just what the stop and the later login cause.
        EventBus.getDefault().register(recorder)
        WeCast.stop()
        idle()
        // A login called after the stop is expected to fail with error code 1, arriving after the
        // exit event with code 80009.
        JniCalls.login("Alice")
        idle()
        assertEquals(listOf("exit 80009", "login failed 1"), recorder.got)
        assertTrue(main.isFinishing)
        assertEquals(android.R.anim.slide_out_right, shadowOf(main).pendingTransitionExitAnimationResourceId)
        assertFalse(WeCast.isRunning() || WeCast.isCasting())
        // The full history for one run: ready at login, casting at enterCast, closed at stop.
        assertEquals(listOf(WeCast.CAST_STATE_READY, WeCast.CAST_STATE_CASTING, WeCast.CAST_STATE_CLOSED), states)
    }

    @Test
    fun theCastingNotificationShowsOnlyWhenAskedFor() {
        toMain()
        JniCalls.enterCast("1234")
        idle()
        // With the notification flag off, entering a cast starts no service.
        assertNull(shadowOf(app).nextStartedService)
        // Ending the first cast lets the second enterCast start a fresh cast, now with the flag
        // on.
        JniCalls.exitCast(0)
        WeCast.setUsingCastingNotification(true)
        JniCalls.enterCast("1234")
        idle()
        assertEquals(NotificationService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun setCorpNameTitlesTheFunctionMenu() {
        val main = toMain()
        WeCast.setCorpName("Acme")
        main.findViewById<View>(R.id.btn_function)!!.performClick()
        assertEquals(main.getString(R.string.wecast_bottom_sheet_dialog_title, "Acme"),
            ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tv_function_title)!!.text.toString())
    }

    @Test
    fun anAuthCodeErrorReachesTheRunListenerAndNoLoginStarts() {
        var errors = 0
        // An empty auth code must reach onAuthCodeError; the counter checks that it is called
        // exactly once.
        val splash = run(auth = "", listener = object : WeCast.OnWeCastRunListener {
            override fun onAuthCodeError() { errors++ }
        })
        answer(splash)
        assertEquals(1, errors)
        // next() returns null when the splash started nothing, so no main screen opened.
        assertNull(next(splash))
    }

    @Test
    fun anUpdateNoticeOnTheSplashShowsTheUpdateDialogOnlyWithUpdatesEnabled() {
        val splash = run()
        // The same notice is posted twice, first with updates off and then with them on; forceUrl
        // is empty, so only `url` is expected to be opened.
        val notice = DeviceStatusMessage().apply { needUpdate = true; url = "https://updates.example/app.apk"; forceUrl = ""; msg = "Version 3" }
        WeCast.enableSDKUpdate(false)
        EventBus.getDefault().post(notice)
        // With updates disabled, the notice shows no dialog.
        assertNull(ShadowDialog.getLatestDialog())

        WeCast.enableSDKUpdate(true)
        EventBus.getDefault().post(notice)
        assertEquals("Version 3", message())
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        // The update button opens the notice's url as intent data; `first` throws if no started
        // intent carries data.
        assertEquals(notice.url, generateSequence { shadowOf(splash).nextStartedActivity }.first { it.data != null }.dataString)
    }

    @Test
    fun aUiConfigTheCorePostsBeforeTheMainScreenOpensReskinsEachMainScreen() {
        WeCast.setLanguage(host, WeCast.LANGUAGE_EN)
        // Each pair is a scheme and the logo id on that scheme's main screen: scheme 2 runs with
        // mirror on and reaches CloudMainActivity2, scheme 1 runs without it and reaches
        // CloudMainActivity1.
        for ((scheme, logo) in listOf(2 to R.id.iv_footer_logo, 1 to R.id.iv_logo)) {
            val splash = run(mirror = scheme == 2)
            // template_id follows the loop's scheme; the button's text_all gives the "en" entry
            // because the language was set to English above, and is_show false on the logo is
            // expected to leave it INVISIBLE rather than GONE.
            val config = """{"template_id":$scheme,"template_config":[
                {"id":"welcome_text","type":"text","text":"Welcome to Harbor","text_color":"0xFF00AA00"},
                {"id":"cast_button","type":"button","text_all":{"cn":"开始","tw":"開始","en":"Go"}},
                {"id":"logo_img","type":"image","is_show":false}]}"""
            // as EventDispatcher posts the core's event 0x2000
            val event = MessageCodec.parse(MessageCodec.MessageWriter().writeString(config).writeInt(scheme).toBytes())
            // Built as a string followed by an int, parsed with MessageCodec, then posted sticky,
            // so the main screen created after the permission answer still receives it.
            EventBus.getDefault().postSticky(ConfigUpdateEvent.parse(event))
            answer(splash)
            val main = next(splash)!!
            val welcome = main.findViewById<TextView>(R.id.tv_welcome)!!
            // Text and colour are compared as one pair, so a wrong colour is reported together
            // with the text.
            assertEquals("Welcome to Harbor" to 0xFF00AA00.toInt(), welcome.text.toString() to welcome.currentTextColor)
            assertEquals("Go", main.findViewById<TextView>(R.id.btn_confirm)!!.text.toString())
            assertEquals(View.INVISIBLE, main.findViewById<View>(logo)!!.visibility)
            WeCast.stop()
            idle()
            shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE) // the next splash asks again
        }
    }

    @Test
    fun aUiConfigsPixelPosPlacesTheViewAndItsBackgroundColourLastsUntilTheNextConfig() {
        // Modules are initialised first because the UI config manager is used directly here,
        // without a splash.
        CloudSender.initModules(app)
        val ui = WeCastUIConfigManager.getInstance()
        // "pos" gives the left and top margins, e.g. "1,40" becomes leftMargin 1 and topMargin 40;
        // the background entry's src is a colour value, not an image.
        ui.updateConfig("""{"template_id":2,"template_config":[{"id":"welcome_text","type":"text","pos":"1,40"},
            {"id":"main_background","type":"image","src":"0xFF112233"}]}""")
        val main = ui.inflateLayout(WeCastUIConfigManager.ActivityLabel.SENDER_MAIN_2, host)
        // Applying works on the tree that inflateLayout just returned, so the two calls must stay
        // in this order.
        ui.applyUiConfig(WeCastUIConfigManager.ActivityLabel.SENDER_MAIN_2, main)
        val lp = main.findViewById<View>(R.id.tv_welcome)!!.layoutParams as RelativeLayout.LayoutParams
        assertEquals(1 to 40, lp.leftMargin to lp.topMargin)
        // The config colour replaces the default passed in; once updateConfig(null) clears the
        // config, the default 0 comes back.
        assertEquals(0xFF112233.toInt(), ui.getBackgroundColorOr(0))
        ui.updateConfig(null)
        assertEquals(0, ui.getBackgroundColorOr(0))
    }

    @Test
    fun setLanguageSwitchesTheResourcesAndTheScreensToThatLocale() {
        WeCast.setLanguage(host, WeCast.LANGUAGE_EN)
        // setLanguage changes the application's own resources, so strings read from `app` already
        // follow it.
        assertEquals("OK", app.getString(R.string.wecast_confirm_text))
        WeCast.setLanguage(host, WeCast.LANGUAGE_ZH_TW)
        assertEquals("確定", app.getString(R.string.wecast_confirm_text))
        // A splash opened after the switch reads the same zh-TW string, so new screens take the
        // chosen locale.
        assertEquals("確定", run().getString(R.string.wecast_confirm_text))
    }

    /** The core lost the session before the splash logs in: the login fails and the fatal dialog shows. */
    private fun failedLogin(): Activity {
        val splash = run()
        // unInitSender runs after the splash opens but before the permission answer, so the login
        // the splash starts afterwards fails.
        CppBridge.callJni("unInitSender")
        answer(splash)
        assertEquals(splash.getString(R.string.wecast_start_cast_failed), message())
        return splash
    }

    @Test
    fun theFatalDialogsRetryLogsInAgain() {
        val splash = failedLogin()
        // Initialising again before Retry is pressed lets the retried login succeed, using the
        // same arguments as the other tests.
        JniCalls.initSender(4, 6, "corp-1", "auth-1", 0, 1, "", true)
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle(1)
        // A successful retry reaches CloudMainActivity2 because run() used mirror by default.
        assertTrue(next(splash) is CloudMainActivity2)
    }

    @Test
    fun theFatalDialogsExitClosesTheSplash() {
        val splash = failedLogin()
        // The negative button of the fatal dialog closes the splash without trying again.
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        assertTrue(splash.isFinishing)
    }

    @Test
    fun aDeniedStoragePermissionIsToldAndTheSplashCloses() {
        val splash = run()
        answer(splash, PackageManager.PERMISSION_DENIED)
        // The toast is formatted with the storage permission's display name.
        assertEquals(splash.getString(R.string.wecast_apply_permission_failed, splash.getString(R.string.wecast_rw_sdcard)),
            ShadowToast.getTextOfLatestToast())
        // The splash finishes on a delay, so three seconds of looper time pass before checking.
        idle(3)
        assertTrue(splash.isFinishing)
    }
}
