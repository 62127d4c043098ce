/*
 * Detects the soft keyboard by measuring how far the window's visible frame ends above the bottom
 * of the content view. isKeyboardShown compares that gap with a threshold. addSoftInputListener
 * measures again on every global layout and reports the height only when it differs from the last
 * one stored. That stored height is one field shared by every listener registered through this
 * object.
 */
package com.tencent.wecast.sender.cloud.corpauth

import android.app.Activity
import android.content.Context
import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver
import android.view.inputmethod.InputMethodManager

/**
 *
 * 软键盘显示/隐藏工具类
 *
 */
object SoftInputUtils {
    // 上一次测得的软键盘高度，用于判断软键盘状态是否变化
    private var lastKeyboardHeight = 0

    /**
     * 获取软键盘高度
     */
    private fun getKeyboardHeight(activity: Activity): Int {
        // 内容视图的底部位置
        val rootView = activity.findViewById<View>(android.R.id.content)
        // Example: a content bottom of 1920 and a visible frame bottom of 1200 give a keyboard
        // height of 720.
        val screenHeight = rootView!!.bottom
        // 窗口当前可见区域
        val rect = Rect()
        rootView.getWindowVisibleDisplayFrame(rect)
        // 内容视图底部 - 可见区域底部 = 软键盘高度
        return screenHeight - rect.bottom
    }

    /**
     * 隐藏键盘
     */
    fun hideSoftInput(activity: Activity) {
        val inputMethodManager =
            activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // With nothing focused, a new View stands in so the call still has a view to take a window
        // token from.
        val focusView = activity.currentFocus ?: View(activity)
        inputMethodManager.hideSoftInputFromWindow(focusView.windowToken, 0)
    }

    /**
     * 判断键盘是否弹出
     */
    @JvmOverloads
    fun isKeyboardShown(activity: Activity, keyboardHeightLimit: Int = 200): Boolean { // 软键盘高度超过设定的值，说明键盘打开
        // With the default limit of 200, a gap of 720 counts as shown and a gap of 0 does not.
        return getKeyboardHeight(activity) >= keyboardHeightLimit
    }

    /**
     * 添加软键盘监听事件
     */
    fun addSoftInputListener(activity: Activity, listener: SoftInputListener?) {
        val decorView = activity.findViewById<View>(android.R.id.content)
        // 当前高度，设置一个值，用于标记软键盘的显示隐藏
        lastKeyboardHeight = getKeyboardHeight(activity)
        val observer = decorView!!.viewTreeObserver
        // 注册View树观察者监听，监听软键盘的变化（显示隐藏）
        observer.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // With a null listener the observer is still added but never reports anything.
                if (listener != null) { // 获取软键盘的高度
                    val measureHeight = getKeyboardHeight(activity)
                    //如果此时的高度 和 上一次的高度不同，说明此时软键盘显示状态发生改变
                    if (lastKeyboardHeight != measureHeight) {
                        listener.onSoftInputChanged(measureHeight)
                        // 更改当前高度为此时高度
                        lastKeyboardHeight = measureHeight
                    }
                }
            }
        })
    }

    /**
     * 软键盘显示隐藏监听回调
     */
    interface SoftInputListener {
        fun onSoftInputChanged(height: Int)
    }
}
