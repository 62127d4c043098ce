/*
 * Turns an EditText into a PIN entry box that alternates between a small hint style when empty and
 * a larger input style when it holds text. XML attributes are read once in init, and the XML text
 * size, letter spacing and bottom padding are saved before the hint style is applied. Every edit
 * reaches formatText through the TextWatcher, which strips non-breaking spaces, trims the text to
 * maxNum and switches styles when the text becomes empty or non-empty. It then reports
 * completeness to the listener and writes the text back. Two flags, ignoreChange and firstChange,
 * keep that write-back from being formatted twice and from losing the user's cursor.
 */
package com.tencent.wecast.sender.cloud.widget

import android.content.Context
import android.graphics.Typeface
import android.support.v7.widget.AppCompatEditText
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.util.TypedValue
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import android.view.View

import com.tencent.wecast.sender.cloud.R

class PinCodeEditText @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatEditText(context, attrs), View.OnLongClickListener {
    private var inputListener: InputCompleteListener? = null
    /**
     * Input longer than this is cut to its first maxNum characters in formatText; it can be
     * overridden from XML.
     */
    private var maxNum: Int = 6 //自定义最大显示数
    /**
     * Not read from XML; with the default 4, three characters report false and four report true.
     */
    private var completeLength: Int = 4 //自定义输入完整时长度

    // 自定义提示文字的样式
    private var hintTextSize: Float = 12f
    private var hintPaddingBottom: Float = 15f

    private var textBold = false
    private var typefaceName: String? = null

    /**
     * Set just before formatText writes text back, so the nested afterTextChanged caused by that
     * write returns at once and clears the flag instead of formatting again.
     */
    private var ignoreChange: Boolean = false
    /**
     * Tracks which style set is applied, so the full restyle happens only when the text changes
     * between empty and non-empty.
     */
    private var hintMode: Boolean = false
    private var originalTextSize: Float = 0f
    private var originalLetterSpacing: Float = 0f
    private var originalPaddingBottom: Int = 0
    private var typeface: Typeface? = null

    private var cursorPosition: Int = 0
    private var blockContextMenu: Boolean = true

    init {
        if (attrs != null) {
            val typedArray = context.obtainStyledAttributes(attrs, R.styleable.PinCodeEditText)
            maxNum = typedArray.getInteger(R.styleable.PinCodeEditText_wecast_maxNum, maxNum)
            hintTextSize = typedArray.getDimension(R.styleable.PinCodeEditText_wecast_hintTextSize, hintTextSize)
            hintPaddingBottom = typedArray.getDimension(R.styleable.PinCodeEditText_wecast_hintPaddingBottom, hintPaddingBottom)
            textBold = typedArray.getBoolean(R.styleable.PinCodeEditText_wecast_textBold, textBold)
            typefaceName = typedArray.getString(R.styleable.PinCodeEditText_wecast_textTypeface)
            blockContextMenu = typedArray.getBoolean(R.styleable.PinCodeEditText_wecast_isBlockContextMenu, blockContextMenu)
            typedArray.recycle()
        }
        if (!typefaceName.isNullOrEmpty()) {
            try {
                // A missing or unreadable asset leaves typeface null, so input mode falls back to
                // bold or the default font.
                typeface = Typeface.createFromAsset(context.assets, typefaceName)
            } catch (e: Exception) {
                //ignore
            }
        }

        // 记录原始字体状态
        originalTextSize = textSize
        originalLetterSpacing = letterSpacing
        originalPaddingBottom = paddingBottom

        // 应用提示文字状态
        setTextSize(TypedValue.COMPLEX_UNIT_PX, hintTextSize)
        setLetterSpacing(0f)
        setTypeface(null) // 提示文字不使用自定义字体

        // 应用提示文字的底部内边距
        setPadding(0, 0, 0, hintPaddingBottom.toInt())
        hintMode = true

        var firstChange = true
        addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(sequence: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(sequence: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(editable: Editable?) {
                // The outer call from a user edit records the cursor when it is within maxNum and
                // clears firstChange. The nested call caused by formatText's setText only flips
                // the flag back, so the recorded position survives. If the cursor is past maxNum,
                // the previous position is reused; for example, pasting to 8 characters with
                // maxNum 6 keeps the earlier cursor.
                if (!firstChange) {
                    firstChange = true
                } else if (selectionStart <= maxNum) {
                    cursorPosition = selectionStart
                    firstChange = false
                } else {
                    firstChange = false
                }
                if (editable == null) {
                    return
                }
                formatText(editable)
            }
        })

        // 屏蔽上下文菜单
        if (blockContextMenu) {
            setupEditBehavior()
        }
    }

    private fun formatText(editable: Editable) {
        if (ignoreChange) {
            ignoreChange = false
            return
        }
        ignoreChange = true

        val original = editable.toString().replace("\u00A0", "")
        var length = original.length

        var text = if (length > maxNum) {
            length = maxNum
            original.substring(0, length)
        } else {
            original
        }

        // 检查是否需要从提示模式切换到实际输入模式
        if (length == 0 && !hintMode) {
            // 切换为提示文字模式
            setTextSize(TypedValue.COMPLEX_UNIT_PX, hintTextSize)
            setTypeface(null) // 使用默认字体
            setLetterSpacing(0f)
            setPadding(0, 0, 0, hintPaddingBottom.toInt())
            hintMode = true
        } else if (length > 0 && hintMode) {
            // 切换为正常输入模式
            setTextSize(TypedValue.COMPLEX_UNIT_PX, originalTextSize)
            if (typeface != null) {
                setTypeface(typeface)
            } else if (textBold) {
                setTypeface(Typeface.defaultFromStyle(Typeface.BOLD))
            }
            setLetterSpacing(originalLetterSpacing)
            setPadding(0, 0, 0, originalPaddingBottom)
            hintMode = false
        } else if (length <= 6 && !hintMode) {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, originalTextSize)
        } else if (length > 6 && !hintMode) {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, originalTextSize * 0.8f)
        }
        // Reported on every formatted change, not only on transitions, so the listener can receive
        // the same value repeatedly.
        if (length >= completeLength) {
            inputListener?.inputComplete(true)
        } else {
            inputListener?.inputComplete(false)
        }
        // This re-enters afterTextChanged, and ignoreChange turns that pass into a no-op.
        super.setText(text)

        // 保持光标位置
        setSelection(minOf(cursorPosition, text.length))
    }

    /**
     * Returning false from onCreateActionMode stops the selection action mode, so no copy or paste
     * toolbar appears. The touch listener drops focus on every touch but returns false so that
     * normal touch handling still runs.
     */
    private fun setupEditBehavior() {
        // 1. 禁用上下文菜单（复制、粘贴等）
        setCustomSelectionActionModeCallback(ActionModeCallback())
        // 2. 禁用长按事件
        isLongClickable = false
        // 3. 禁用文本选择
        setOnTouchListener { _, _ ->
            // 防止双击选择文本
            clearFocus()
            false // 让系统继续处理触摸事件
        }
    }

    /**
     * Only one listener is held; a later call replaces it.
     */
    fun setInputListener(inputListener: InputCompleteListener) {
        this.inputListener = inputListener
    }

    interface InputCompleteListener {
        fun inputComplete(complete: Boolean)
    }

    override fun onLongClick(v: View?): Boolean {
        return true
    }

    // 禁用文本选择菜单
    private inner class ActionModeCallback : ActionMode.Callback {
        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean = false
        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean = false
        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean = false
        override fun onDestroyActionMode(mode: ActionMode) {}
    }

    // 获取去掉不换行空格后的输入内容
    fun getPinCode(): CharSequence? {
        return text.toString().replace("\u00A0", "")
    }

    override fun isSuggestionsEnabled(): Boolean {
        return false // 禁用建议功能
    }

    companion object {
        private const val TAG = "PinCodeEditText"
    }
}
