/*
 * Tests CloudMainActivity1, the scheme-1 main screen: start() initialises modules, initialises the
 * sender and logs in before building the screen, so each test begins after login. reset() clears
 * the native session, the local cache, sticky events, the capture result, the SSID limit and
 * WeCastInfo flags, and records cast states; close() destroys the screen and initialises the
 * sender again with mirror on. Tests then type PINs, confirm, and drive the dialogs, results,
 * broadcasts and EventBus posts that follow, checking the room layout, alerts, started activities
 * and services.
 */
package com.tencent.wecast.sender.cloud.activity

import android.app.Activity
import android.app.ActivityManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Looper
import android.provider.Settings
import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import com.tencent.avlab.sdk.Xcast
import com.tencent.avlab.sdk.XcastVariant
import com.tencent.wecast.WeCastConfigManager
import com.tencent.wecast.jni.CppBridge
import com.tencent.wecast.sender.cloud.R
import com.tencent.wecast.sender.cloud.WeCast
import com.tencent.wecast.sender.cloud.bean.WeCastInfo
import com.tencent.wecast.sender.cloud.corpauth.CloudSender
import com.tencent.wecast.sender.cloud.service.NotificationService
import com.tencent.wecast.sender.cloud.service.SSDPDiscoveryJobService
import com.tencent.wecast.sender.cloud.widget.PinCodeEditText
import com.tencent.wecast.service.message.CanRecoverEvent
import com.tencent.wecast.service.message.ConfigUpdateEvent
import com.tencent.wecast.service.message.ProtocolSupportMessage
import com.tencent.wecast.service.message.ShowTipsEvent
import com.tencent.wecast.utils.CaptureAuthHelper
import com.sun.net.httpserver.HttpServer
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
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
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import java.net.InetSocketAddress

/** Scheme 1's main screen, started as the splash leaves it: modules, native init and login through the core stand-in. */
@RunWith(RobolectricTestRunner::class)
class CloudMainActivity1Test {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var controller: ActivityController<CloudMainActivity1>
    /**
     * A getter rather than a stored value, so it always returns the activity of the current
     * controller, including after a test rebuilds the screen.
     */
    private val activity get() = controller.get()
    private val states = mutableListOf<Int>()

    @Before
    fun reset() {
        // Clears the native session left by an earlier test before this test's start() initialises
        // and logs in again.
        CppBridge.callJni("unInitSender")
        CppBridge.callJni("resetLocalCache")
        EventBus.getDefault().removeAllStickyEvents()
        CaptureAuthHelper.setAuthResult(0, null)
        // The SSID limit is a static field on the screen class, so an earlier test's setLimitSSID
        // would still hold it.
        CloudMainActivity1.mLimitedSsidComb = ""
        WeCastInfo.instance.apply {
            isCasting = false; isRunning = false; isWeCastApp = false; isUsingCastingNotification = false
            authCode = "auth-1"
        }
        WeCast.setCastStateChangeListener(object : WeCastInfo.OnCastStateChangeListener {
            override fun onChanged(state: Int) { states += state }
        })
    }

    @After
    fun close() {
        if (::controller.isInitialized) controller.destroy()
        // leave the capture and the core stand-in as other tests find them: no capture, xcast on
        Xcast.setProperty("device.screen-capture.screen.setting", XcastVariant())
        CloudSender.JniSenderHost.initSender(4, 6, "corp-1", "auth-1", 0, 1, "", true)
        idle()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun start(mirror: Boolean = false, beforeScreen: () -> Unit = {}) {
        // The mirror flag is set before initSender, which receives the same value.
        WeCastInfo.instance.usingMirror = mirror
        CloudSender.initModules(app)
        CloudSender.JniSenderHost.initSender(4, 6, "corp-1", "auth-1", 0, 1, "", mirror)
        CloudSender.JniSenderHost.login("Alice")
        idle()
        // With mirror on, the sticky ConfigUpdateEvent from login is dropped and scheme 1 is
        // forced, so the screen built next lays out as scheme 1.
        if (mirror) { // the stand-in answers scheme 2 for xcast; this screen is scheme 1's
            EventBus.getDefault().removeStickyEvent(ConfigUpdateEvent::class.java)
            WeCastConfigManager.getInstance().setCastScheme(1)
        }
        // Runs after login but before the screen exists, so a test can change sticky events the
        // screen reads when it is created.
        beforeScreen()
        controller = Robolectric.buildActivity(CloudMainActivity1::class.java).setup()
        idle()
    }

    private fun <T : View> view(id: Int): T = activity.findViewById<T>(id)!!

    /**
     * setText followed by idle lets the PIN watcher update the confirm button before the test
     * checks it.
     */
    private fun type(pin: String) {
        view<PinCodeEditText>(R.id.et_pin_code).setText(pin)
        idle()
    }

    private fun typeAndConfirm(pin: String) {
        type(pin)
        view<Button>(R.id.btn_confirm).performClick()
        idle()
    }

    private fun inRoom() = view<View>(R.id.layout_in_room).visibility == View.VISIBLE

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun message() = dialog().findViewById<TextView>(android.R.id.message)!!.text.toString()

    private fun press(which: Int) {
        dialog().getButton(which).performClick()
        idle()
    }

    private fun setWifi(ssid: String?) {
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        // Wi-Fi transport with an SSID, or cellular when ssid is null; the active network's
        // capabilities are replaced.
        shadowOf(caps).addTransportType(if (ssid != null) NetworkCapabilities.TRANSPORT_WIFI else NetworkCapabilities.TRANSPORT_CELLULAR)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        // The SSID only matters for Wi-Fi, so with ssid null the previous connection info is left
        // unchanged.
        if (ssid != null) shadowOf(app.getSystemService(WifiManager::class.java))
            .setConnectionInfo(WifiInfo.Builder().setSsid(ssid.toByteArray()).build())
    }

    @Test
    fun aPinTurnsConfirmOnOnlyWhenComplete() {
        start()
        assertTrue(WeCastConfigManager.getInstance().isSchemeOne)
        assertFalse(view<Button>(R.id.btn_confirm).isEnabled)
        // Two digits do not complete the PIN, so confirm stays disabled.
        type("12")
        assertFalse(view<Button>(R.id.btn_confirm).isEnabled)
        type("12345678") // wecast_maxNum 6 from the layout
        // The PIN keeps only its first six digits, e.g. "12345678" becomes "123456".
        assertEquals("123456", view<PinCodeEditText>(R.id.et_pin_code).getPinCode().toString())
        assertTrue(view<Button>(R.id.btn_confirm).isEnabled)
    }

    @Test
    fun aNonBreakingSpaceTypedAtTheEndIsDroppedAndTheCursorStaysInTheText() {
        start()
        type("123")
        val pin = view<PinCodeEditText>(R.id.et_pin_code)
        pin.setSelection(3)
        // A non-breaking space inserted after "123" must be removed again, leaving the text and a
        // cursor at position 3.
        pin.text!!.insert(3, "\u00A0")
        assertEquals("123", pin.text.toString())
        assertEquals(3, pin.selectionStart)
    }

    @Test
    fun confirmEntersTheCastShowsTheReceiverAndExitLeavesIt() {
        start()
        typeAndConfirm("1234")
        assertTrue(inRoom())
        assertTrue(WeCast.isCasting())
        // The notice names the receiver that the PIN reached, "Receiver 1234".
        assertEquals(activity.getString(R.string.wecast_main_in_room_notice_text_1, "Receiver 1234"),
            view<TextView>(R.id.tv_notice).text.toString())

        view<Button>(R.id.btn_exit).performClick()
        idle()
        assertFalse(inRoom())
        assertFalse(WeCast.isCasting())
        // Exiting the room goes back to READY, not CLOSED; the sender stays logged in.
        assertEquals(listOf(WeCast.CAST_STATE_READY, WeCast.CAST_STATE_CASTING, WeCast.CAST_STATE_READY), states)
    }

    @Test
    fun aBadPinShowsTheCoresErrorAlert() {
        start()
        // A non-numeric PIN is refused, and the error alert shows entry 1 of wecast_error_arr.
        typeAndConfirm("ABCD")
        assertFalse(inRoom())
        assertEquals(View.VISIBLE, view<View>(R.id.wca_alert).visibility)
        assertEquals(activity.resources.getStringArray(R.array.wecast_error_arr)[1], view<TextView>(R.id.tv_alert_text).text.toString())
    }

    @Test
    fun theSsidLimitHoldsTheCastOffOtherWifi() {
        // The limit lists two SSIDs separated by a comma, and the warning names only the first,
        // "Office".
        WeCast.setLimitSSID("Office,Lab")
        start()
        setWifi("Home")
        typeAndConfirm("1234")
        assertFalse(inRoom())
        assertEquals(activity.getString(R.string.wecast_connect_the_wifi_tips, "Office"), message())

        // Joining any SSID in the list lets the next confirm enter the room.
        setWifi("Lab")
        typeAndConfirm("4321")
        assertTrue(inRoom())
    }

    @Test
    fun mirroringOffWifiAsksThenTheCapturePermissionGoesToTheCore() {
        start(mirror = true)
        setWifi(null)
        // Mirroring over a non-Wi-Fi network asks first; the positive answer goes on to the
        // capture request.
        typeAndConfirm("1234")
        assertEquals(activity.getString(R.string.wecast_not_wifi_tips), message())
        press(AlertDialog.BUTTON_POSITIVE)

        val request = shadowOf(activity).nextStartedActivityForResult
        // The capture request goes to an activity in the system UI package.
        assertEquals("com.android.systemui", request.intent.component?.packageName)
        val grant = Intent()
        // A granted result is expected to reach the capture setting unchanged: the result code and
        // the very same Intent object.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, grant)
        idle()
        assertTrue(inRoom())
        val setting = Xcast.getProperty("device.screen-capture.screen.setting")
        assertEquals(Activity.RESULT_OK, setting.get("auth_result_code"))
        assertSame(grant, setting.get("auth_result_data"))
    }

    @Test
    fun aRefusedCapturePermissionStaysWaiting() {
        start(mirror = true)
        setWifi("Home")
        typeAndConfirm("1234")
        val request = shadowOf(activity).nextStartedActivityForResult
        // A cancelled capture result leaves the screen waiting, shows a toast and re-enables
        // confirm so the user can try again.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        idle()
        assertFalse(inRoom())
        assertEquals(activity.getString(R.string.wecast_screen_permission_failed), ShadowToast.getTextOfLatestToast())
        assertTrue(view<Button>(R.id.btn_confirm).isEnabled)
    }

    /** A cast cut off as when the app died: the core offers it back at the next login. */
    private fun cutCast() {
        start()
        typeAndConfirm("1234")
        // Destroying the screen and clearing the native session without exiting the room copies an
        // app that died mid-cast; isCasting is reset by hand because no exit ran.
        controller.destroy()
        CloudSender.JniSenderHost.unInitSender()
        WeCastInfo.instance.isCasting = false
    }

    @Test
    fun aCastTheCoreCanRecoverIsResumed() {
        cutCast()
        // The next login offers the cut cast back, and the new screen opens directly in the room
        // for the same receiver.
        start()
        assertTrue(inRoom())
        assertEquals(activity.getString(R.string.wecast_main_in_room_notice_text_1, "Receiver 1234"),
            view<TextView>(R.id.tv_notice).text.toString())
    }

    private fun startWithReInvite() {
        cutCast()
        // Setting reInvite on the sticky CanRecoverEvent before the screen reads it makes the
        // screen ask with a reconnect dialog instead of resuming.
        start { EventBus.getDefault().getStickyEvent(CanRecoverEvent::class.java).reInvite = true }
        assertEquals(activity.getString(R.string.wecast_reconnect_text), dialog().getButton(AlertDialog.BUTTON_POSITIVE).text)
    }

    @Test
    fun theRecoveryDialogRecoversOrCancels() {
        startWithReInvite()
        press(AlertDialog.BUTTON_POSITIVE)
        assertTrue(inRoom())

        // The second round needs a fresh cut cast, so the current screen is destroyed before
        // cutCast() starts another.
        controller.destroy()
        cutCast()
        startWithReInvite()
        press(AlertDialog.BUTTON_NEGATIVE)
        assertFalse(inRoom())
        // Asking to recover after the cancel finds nothing, and the alert shows entry 3 of
        // wecast_error_arr.
        CloudSender.JniSenderHost.recoverCast(false)
        idle() // nothing left to recover
        assertEquals(activity.resources.getStringArray(R.array.wecast_error_arr)[3], view<TextView>(R.id.tv_alert_text).text.toString())
    }

    @Test
    fun losingTheNetworkShowsTheAlertInTheRoom() {
        start()
        typeAndConfirm("1234")
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        // The active network is kept so it can be restored after the loss is simulated.
        val net = cm.activeNetworkInfo
        shadowOf(cm).setActiveNetworkInfo(null)
        // The screen only reacts to the connectivity broadcast; changing the shadow alone does not
        // update the alert.
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        idle()
        assertEquals(View.VISIBLE, view<View>(R.id.wca_alert_in_room).visibility)
        assertEquals(View.INVISIBLE, view<View>(R.id.tv_casting).visibility)
        assertEquals(activity.getString(R.string.wecast_alert_abnormal_net_text),
            view<View>(R.id.wca_alert_in_room).findViewById<TextView>(R.id.tv_alert_text)!!.text.toString())

        shadowOf(cm).setActiveNetworkInfo(net)
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        idle()
        // After the network returns the in-room alert is GONE, not just invisible, and the casting
        // label is visible again.
        assertEquals(View.GONE, view<View>(R.id.wca_alert_in_room).visibility)
        assertEquals(View.VISIBLE, view<View>(R.id.tv_casting).visibility)
    }

    @Test
    fun theChooseAppDialogOpensAnInstalledAppOrItsStorePage() {
        val pm = app.packageManager
        val qq = ComponentName("com.tencent.qqlive", "com.tencent.qqlive.Main")
        // Only the first video app is installed with a launcher activity, so its item opens it and
        // the second item opens its store page instead.
        shadowOf(pm).installPackage(PackageInfo().apply { packageName = qq.packageName })
        shadowOf(pm).addActivityIfNotPresent(qq)
        shadowOf(pm).addIntentFilterForActivity(qq, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        start()
        typeAndConfirm("1234")
        view<Button>(R.id.btn_choose_video_app).performClick()
        val chooser = ShadowDialog.getLatestDialog()

        chooser.findViewById<View>(R.id.layout_app_qvideo)!!.performClick()
        assertEquals(qq, shadowOf(app).nextStartedActivity.component)
        chooser.findViewById<View>(R.id.layout_app_youku)!!.performClick()
        assertEquals(Uri.parse("market://details?id=com.youku.phone"), shadowOf(app).nextStartedActivity.data)
        chooser.findViewById<View>(R.id.btn_cancel)!!.performClick()
        // Cancel dismisses the chooser.
        assertFalse(chooser.isShowing)
    }

    @Test
    fun theScreenOutSettingDialogOpensTheAppsSettings() {
        val details = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + app.packageName))
        // A resolver for the app-details intent must exist for the settings button to start
        // anything.
        shadowOf(app.packageManager).addResolveInfoForIntent(details, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.android.settings"; name = "Details" }
        })
        start()
        typeAndConfirm("1234")
        // The lock-screen tip appears on the first entry into the room, so it is dismissed before
        // the settings item is used.
        assertEquals(activity.getString(R.string.wecast_lock_screen_tips), message()) // first time in the room
        press(AlertDialog.BUTTON_NEGATIVE)

        view<View>(R.id.layout_setting).performClick()
        assertEquals(activity.getString(R.string.wecast_go_setting), dialog().getButton(AlertDialog.BUTTON_POSITIVE).text)
        press(AlertDialog.BUTTON_POSITIVE)
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun theCastingNotificationRunsWhileCastingWhenAskedFor() {
        start()
        typeAndConfirm("1234")
        // No notification service starts while the flag is off.
        assertNull(shadowOf(app).nextStartedService)
        view<Button>(R.id.btn_exit).performClick()
        idle()

        WeCast.setUsingCastingNotification(true)
        typeAndConfirm("1234")
        val started = shadowOf(app).nextStartedService
        assertEquals(NotificationService::class.java.name, started.component?.className)
        // The started service is run with that intent so its notification can be checked.
        Robolectric.buildService(NotificationService::class.java, started).create().startCommand(0, 1)
        val shown = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        // Tapping the notification returns to CloudMainActivity1.
        assertEquals(CloudMainActivity1::class.java.name, shadowOf(shown.contentIntent).savedIntent.component?.className)
        assertTrue(shadowOf(shown.contentIntent).flags and PendingIntent.FLAG_IMMUTABLE != 0) // required from API 31

        view<Button>(R.id.btn_exit).performClick()
        idle()
        // Exiting the room stops the notification service.
        assertEquals(NotificationService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
    }

    @Test
    fun backInTheRoomGoesHomeAndWhileWaitingCloses() {
        start()
        typeAndConfirm("1234")
        // A task list whose base activity is this screen is set before back is pressed in the
        // room; the test expects back there to go to the home screen, not finish.
        shadowOf(app.getSystemService(ActivityManager::class.java)).setTasks(listOf(ActivityManager.RunningTaskInfo().apply {
            baseActivity = ComponentName(app, CloudMainActivity1::class.java)
        }))
        activity.onBackPressed()
        assertTrue(shadowOf(activity).nextStartedActivity.hasCategory(Intent.CATEGORY_HOME))
        assertFalse(activity.isFinishing)

        view<Button>(R.id.btn_exit).performClick()
        idle()
        // Once out of the room, back finishes the screen.
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun castStopClosesTheScreenAndTheNotification() {
        WeCast.setUsingCastingNotification(true)
        start()
        typeAndConfirm("1234")
        WeCast.stop()
        // WeCast.stop() finishes the screen at once; the service stop is only seen after the
        // looper runs.
        assertTrue(activity.isFinishing)
        idle()
        assertEquals(NotificationService::class.java.name, shadowOf(app).nextStoppedService?.component?.className)
    }

    @Test
    fun discoveryAnswersAreScheduledWhileCastingAndTheTipsCheckTheirServer() {
        // A local HTTP server on a free port answers the device-description URL with 200 and no
        // body.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/d.xml") { it.sendResponseHeaders(200, -1); it.close() }
        server.start()
        val location = "http://127.0.0.1:${server.address.port}/d.xml"
        start()
        typeAndConfirm("1234")
        EventBus.getDefault().post(ProtocolSupportMessage().apply {
            // The DLNA answer is an SSDP response whose LOCATION points at the local server;
            // googleCast is passed to the discovery job as an extra.
            dlna = "HTTP/1.1 200 OK\r\nLOCATION: $location\r\nST: upnp:rootdevice\r\n\r\n"; googleCast = "g"
        })
        val jobs = app.getSystemService(JobScheduler::class.java)!!
        // single() asserts that exactly one discovery job is pending while casting.
        val job = jobs.allPendingJobs.single()
        assertEquals(SSDPDiscoveryJobService::class.java.name, job.service.className)
        assertEquals("g", job.extras.getString("googlecast_discovery_rsp"))

        EventBus.getDefault().post(ShowTipsEvent().apply { tips = "rtt 20 ms" })
        // Eleven taps on the in-room logo reveal the tips that are checked next.
        repeat(11) { view<View>(R.id.iv_in_room_logo).performClick() }
        // The DLNA check runs off the main thread, so the test polls for up to about two seconds,
        // idling the looper each time, before the server stops.
        repeat(200) { if (view<TextView>(R.id.tv_dlna_check).text != "ON") { Thread.sleep(10); idle() } }
        server.stop(0)
        assertEquals("ON", view<TextView>(R.id.tv_dlna_check).text)
        assertEquals("rtt 20 ms", view<TextView>(R.id.tv_quality_tips).text.toString())

        view<Button>(R.id.btn_exit).performClick()
        // Exiting the room cancels the pending discovery jobs.
        assertTrue(jobs.allPendingJobs.isEmpty())
    }

    @Test
    fun theFunctionMenuOfTheAppListsItsItemsAndOpensThem() {
        // The full function menu needs isWeCastApp; the menu title uses the corp name set here.
        WeCastInfo.instance.isWeCastApp = true
        WeCast.setCorpName("Corp A")
        start()
        view<View>(R.id.btn_function).performClick()
        val menu = ShadowDialog.getLatestDialog()
        assertEquals(activity.getString(R.string.wecast_bottom_sheet_dialog_title, "Corp A"),
            menu.findViewById<TextView>(R.id.tv_function_title)!!.text.toString())
        val list = menu.findViewById<ListView>(R.id.lv_function)!!
        // ListView children exist only after the shadow populates them.
        shadowOf(list).populateItems()
        val titles = (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.tv_function_title_item)!!.text }
        // Four items in this order: change corp, scan code, about us, feedback.
        assertEquals(listOf(R.string.wecast_change_corp, R.string.wecast_scan_code, R.string.wecast_about_us, R.string.wecast_feedback)
            .map { activity.getString(it) }, titles.map { it.toString() })
        // Item 2 is About us; opening it also dismisses the menu.
        list.getChildAt(2).performClick()
        assertEquals(CloudAboutUsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        assertFalse(menu.isShowing)
    }

    @Test
    fun aBindResultFromTheWebPageIsNotTakenForTheCapturePermission() {
        start(mirror = true)
        // Request code 10003 with a scan_result URL makes the screen open that URL in
        // CloudWebViewActivity for a result.
        shadowOf(activity).callOnActivityResult(10003, Activity.RESULT_OK, Intent().putExtra("scan_result", "https://bind.example/x"))
        val page = shadowOf(activity).nextStartedActivityForResult
        assertEquals(CloudWebViewActivity::class.java.name, page.intent.component?.className)
        shadowOf(activity).receiveResult(page.intent, Activity.RESULT_OK, Intent()
            .putExtra("corpToken", "t").putExtra("tokenKey", "k").putExtra("corpName", "Corp")
            .putExtra("configCenterUrl", "http://127.0.0.1:9").putExtra("corpAuthUrl", "http://127.0.0.1:9"))
        // The web page's bind result must not be stored as a capture-permission result, even
        // though mirroring is on.
        assertFalse(CaptureAuthHelper.hasAuthResult())
        assertEquals(activity.getString(R.string.wecast_loading),
            ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.loading_dialog_text)!!.text.toString())
        // the choose-corp request goes to the bind page's config center, here a closed local port
        repeat(200) { if (ShadowDialog.getLatestDialog() !is AlertDialog) { Thread.sleep(10); idle() } }
        assertEquals(activity.getString(R.string.wecast_alert_abnormal_net_text), message())
    }
}
