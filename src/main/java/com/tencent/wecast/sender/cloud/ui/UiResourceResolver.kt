/*
 * Maps string keys and activity labels to Android style, drawable, view and layout ids for the
 * sender's skin templates. It returns 0 wherever no mapping exists. Every public lookup first
 * passes the caller's requested template through resolveTemplate, which reads the mirroring flag
 * from WeCastInfo and the scheme from WeCastConfigManager on each call, so results follow that
 * shared state rather than the argument. getResourceId checks theme-style keys before any template
 * table. The TEMPLATE_2 tables cover the *_2 sender screens and the user list rows, while the
 * fallback tables cover the *_1 screens and the app-choice guide.
 */
package com.tencent.wecast.sender.cloud.ui

import com.tencent.wecast.WeCastConfigManager
import com.tencent.wecast.WeCastUIConfigManager.ActivityLabel
import com.tencent.wecast.WeCastUIConfigManager.ResourceResolver
import com.tencent.wecast.WeCastUIConfigManager.UITemplateId
import com.tencent.wecast.sender.cloud.R
import com.tencent.wecast.sender.cloud.bean.WeCastInfo

/**
 * Implements the ResourceResolver callbacks without any fields, so every instance behaves the same
 * and each result depends only on the arguments and the global mirroring and scheme state.
 */
class UiResourceResolver : ResourceResolver {

    /**
     * Ignores the requested template. It yields TEMPLATE_2 when mirroring is on and the scheme is
     * not scheme one, and TEMPLATE_1 otherwise, so the result is never null. This is the same
     * condition UiTemplateSelector.getTemplateId uses, so both pick the same template from the
     * same state. For example, a request for TEMPLATE_4 with mirroring off gives TEMPLATE_1.
     */
    private fun resolveTemplate(requested: UITemplateId?): UITemplateId? =
        if (WeCastInfo.instance.usingMirror && !WeCastConfigManager.getInstance().isSchemeOne()) {
            if (requested != UITemplateId.TEMPLATE_2) UITemplateId.TEMPLATE_2 else requested
        } else {
            if (requested != UITemplateId.TEMPLATE_1) UITemplateId.TEMPLATE_1 else requested
        }

    /**
     * Only the blue theme key maps to a style; any other key, including null, gives 0, which
     * getResourceId reads as "not a theme key".
     */
    private fun resolveThemeStyle(themeKey: String?): Int = when (themeKey) {
        "wecast_theme_style_blue" -> R.style.WeCastAppThemeBlue
        else -> 0
    }

    /**
     * Returns a drawable or style id for key, or 0 when the key is unknown for the resolved
     * template. The theme check runs before the template is resolved, so "wecast_theme_style_blue"
     * returns the blue app theme under either template.
     */
    override fun getResourceId(requested: UITemplateId?, key: String?): Int {
        // resolveThemeStyle is evaluated twice for a matching key; it is a pure lookup, so both
        // calls give the same id.
        if (resolveThemeStyle(key) != 0) return resolveThemeStyle(key)
        val id = resolveTemplate(requested)
        return when (id) {
            // Compared with the fallback table, this table adds the computer, tick and add-user
            // icons and lacks "wecast_lock_screen_bg_white", so that key returns 0 here. The
            // "wecast_img_rectangle_*" keys resolve to the same drawables as the matching
            // "wecast_btn_rectangle_*" keys, and the transparent one maps to the black variant.
            UITemplateId.TEMPLATE_2 -> when (key) {
                "wecast_icon_yellow_error" -> R.drawable.wecast_icon_yellow_error
                "wecast_style_common_white" -> R.style.WeCastButtonCommonWhite
                "wecast_style_rectangle_white" -> R.style.WeCastButtonRectangleWhite
                "wecast_lock_screen_bg_black" -> R.drawable.wecast_lock_screen_bg_black
                "wecast_style_common_yellow" -> R.style.WeCastButtonCommonYellow
                "wecast_style_rectangle_blue" -> R.style.WeCastButtonRectangleBlue
                "wecast_icon_footer" -> R.drawable.wecast_icon_footer
                "wecast_img_rectangle_transparent" -> R.drawable.wecast_btn_rectangle_transparent_black_bg
                "wecast_lock_screen_arrow_black" -> R.drawable.wecast_lock_screen_arrow_black
                "wecast_img_rectangle_white" -> R.drawable.wecast_btn_rectangle_white_bg
                "wecast_img_rectangle_blue" -> R.drawable.wecast_btn_rectangle_blue_bg
                "wecast_lock_screen_arrow_white" -> R.drawable.wecast_lock_screen_arrow_white
                "wecast_img_rectangle_yellow" -> R.drawable.wecast_btn_rectangle_yellow_bg
                "wecast_casting_black_up_picture_2" -> R.drawable.wecast_casting_black_up_picture_2
                "wecast_casting_black_up_picture" -> R.drawable.wecast_casting_black_up_picture
                "wecast_casting_white_up_picture_2" -> R.drawable.wecast_casting_white_up_picture_2
                "wecast_casting_white_up_picture" -> R.drawable.wecast_casting_white_up_picture
                "wecast_icon_white_error" -> R.drawable.wecast_icon_white_error
                "wecast_icon_right_arrow_gray" -> R.drawable.wecast_icon_right_arrow_gray
                "wecast_icon_black_computer" -> R.drawable.wecast_icon_black_computer
                "wecast_icon_white_computer" -> R.drawable.wecast_icon_white_computer
                "wecast_icon_left_arrow" -> R.drawable.wecast_icon_left_gray_arrow_selector
                "wecast_medialab_logo_black" -> R.drawable.medialab_logo_black
                "wecast_medialab_logo_white" -> R.drawable.medialab_logo_white
                "wecast_btn_rectangle_transparent_white_bg" -> R.drawable.wecast_btn_rectangle_transparent_white_bg
                "wecast_icon_left_white_arrow" -> R.drawable.wecast_icon_left_white_arrow_selector
                "wecast_icon_white_tick" -> R.drawable.wecast_icon_white_tick
                "wecast_icon_black_tick" -> R.drawable.wecast_icon_black_tick
                "wecast_lock_screen_bg_blue" -> R.drawable.wecast_lock_screen_bg_blue
                "wecast_lock_screen_arrow_blue" -> R.drawable.wecast_lock_screen_arrow_blue
                "wecast_white_add_user_icon" -> R.drawable.wecast_white_add_user_icon
                "wecast_black_add_user_icon" -> R.drawable.wecast_black_add_user_icon
                "wecast_btn_rectangle_yellow_bg" -> R.drawable.wecast_btn_rectangle_yellow_bg
                "wecast_btn_rectangle_blue_bg" -> R.drawable.wecast_btn_rectangle_blue_bg
                "wecast_btn_rectangle_transparent_black_bg" -> R.drawable.wecast_btn_rectangle_transparent_black_bg
                "wecast_btn_rectangle_white_bg" -> R.drawable.wecast_btn_rectangle_white_bg
                else -> 0
            }
            // These templates get no resources and return 0; the branch after them serves
            // TEMPLATE_1. Under it, "wecast_icon_white_tick" returns 0, while under TEMPLATE_2 it
            // returns the tick drawable.
            UITemplateId.TEMPLATE_3,
            UITemplateId.TEMPLATE_4,
            UITemplateId.TEMPLATE_5 -> 0
            else -> when (key) {
                "wecast_icon_yellow_error" -> R.drawable.wecast_icon_yellow_error
                "wecast_style_common_white" -> R.style.WeCastButtonCommonWhite
                "wecast_style_rectangle_white" -> R.style.WeCastButtonRectangleWhite
                "wecast_lock_screen_bg_black" -> R.drawable.wecast_lock_screen_bg_black
                "wecast_style_common_yellow" -> R.style.WeCastButtonCommonYellow
                "wecast_style_rectangle_blue" -> R.style.WeCastButtonRectangleBlue
                "wecast_icon_footer" -> R.drawable.wecast_icon_footer
                "wecast_img_rectangle_transparent" -> R.drawable.wecast_btn_rectangle_transparent_black_bg
                "wecast_lock_screen_arrow_black" -> R.drawable.wecast_lock_screen_arrow_black
                "wecast_img_rectangle_white" -> R.drawable.wecast_btn_rectangle_white_bg
                "wecast_img_rectangle_blue" -> R.drawable.wecast_btn_rectangle_blue_bg
                "wecast_lock_screen_arrow_white" -> R.drawable.wecast_lock_screen_arrow_white
                "wecast_img_rectangle_yellow" -> R.drawable.wecast_btn_rectangle_yellow_bg
                "wecast_casting_black_up_picture_2" -> R.drawable.wecast_casting_black_up_picture_2
                "wecast_casting_black_up_picture" -> R.drawable.wecast_casting_black_up_picture
                "wecast_casting_white_up_picture_2" -> R.drawable.wecast_casting_white_up_picture_2
                "wecast_casting_white_up_picture" -> R.drawable.wecast_casting_white_up_picture
                "wecast_icon_white_error" -> R.drawable.wecast_icon_white_error
                "wecast_icon_left_arrow" -> R.drawable.wecast_icon_left_gray_arrow_selector
                "wecast_lock_screen_bg_white" -> R.drawable.wecast_lock_screen_bg_white
                "wecast_icon_right_arrow_gray" -> R.drawable.wecast_icon_right_arrow_gray
                "wecast_medialab_logo_black" -> R.drawable.medialab_logo_black
                "wecast_medialab_logo_white" -> R.drawable.medialab_logo_white
                "wecast_btn_rectangle_transparent_white_bg" -> R.drawable.wecast_btn_rectangle_transparent_white_bg
                "wecast_icon_left_white_arrow" -> R.drawable.wecast_icon_left_white_arrow_selector
                "wecast_lock_screen_bg_blue" -> R.drawable.wecast_lock_screen_bg_blue
                "wecast_lock_screen_arrow_blue" -> R.drawable.wecast_lock_screen_arrow_blue
                "wecast_btn_rectangle_yellow_bg" -> R.drawable.wecast_btn_rectangle_yellow_bg
                "wecast_btn_rectangle_blue_bg" -> R.drawable.wecast_btn_rectangle_blue_bg
                "wecast_btn_rectangle_transparent_black_bg" -> R.drawable.wecast_btn_rectangle_transparent_black_bg
                "wecast_btn_rectangle_white_bg" -> R.drawable.wecast_btn_rectangle_white_bg
                else -> 0
            }
        }
    }

    /**
     * Returns the id of a view inside the screen named by activityName. The table is chosen first
     * by the resolved template and then by the label, so a label of the other template, such as
     * SENDER_MAIN_1 while TEMPLATE_2 is resolved, gives 0.
     */
    override fun getViewId(requested: UITemplateId?, activityName: ActivityLabel?, viewKey: String?): Int {
        val id = resolveTemplate(requested)
        return when (id) {
            UITemplateId.TEMPLATE_2 -> when (activityName) {
                // Splash and main screens of template 2 share one table. Several keys point to one
                // view: "casting_exit_text" and "casting_exit_button" both give btn_exit, and
                // "cast_text" and "cast_button" both give btn_confirm, so text and button settings
                // land on the same widget.
                ActivityLabel.SENDER_SPLASH_2, ActivityLabel.SENDER_MAIN_2 -> when (viewKey) {
                    "close_button" -> R.id.btn_close
                    "casting_exit_button" -> R.id.btn_exit
                    "pin_edit" -> R.id.et_pin_code
                    "main_background" -> R.id.iv_main_bg
                    "version_text" -> R.id.tv_version_and_env
                    "cast_button" -> R.id.btn_confirm
                    "casting_lock_screen_background" -> R.id.layout_setting
                    "casting_in_room_exit_button" -> R.id.btn_in_room_close
                    "alert_image" -> R.id.iv_alert_icon
                    "casting_tv_text" -> R.id.tv_notice
                    "casting_lock_screen_arrow" -> R.id.iv_lock_screen_arrow
                    "casting_guide_text" -> R.id.tv_casting
                    "alert_text" -> R.id.tv_alert_text
                    "casting_lock_screen_text" -> R.id.tv_lock_screen_tips
                    "casting_member_list" -> R.id.lv_user_list
                    "down_tips" -> R.id.tv_footer_tips
                    "wecast_alert_waiting" -> R.id.wca_alert
                    "wecast_alert_in_room" -> R.id.wca_alert_in_room
                    "welcome_text" -> R.id.tv_welcome
                    "logo_img" -> R.id.iv_footer_logo
                    "casting_logo" -> R.id.iv_in_room_logo
                    "brush_frame" -> R.id.iv_pin_down_line
                    "casting_exit_text" -> R.id.btn_exit
                    "cast_text" -> R.id.btn_confirm
                    else -> 0
                }
                // Views of the add-user row, whose layout getLayoutId maps to
                // wecast_user_list_add.
                ActivityLabel.SENDER_USER_ADD -> when (viewKey) {
                    "casting_member_list_add_logo" -> R.id.iv_add_user_icon
                    "casting_member_list_add_user_name" -> R.id.tv_add_user_name
                    else -> 0
                }
                // Views of each user list row, inflated from wecast_user_list_item per
                // getLayoutId; "casting_member_list_click_logo" resolves to a text view id,
                // tv_show_status, not an image view.
                ActivityLabel.SENDER_USER_LIST -> when (viewKey) {
                    "casting_member_list_click_logo" -> R.id.tv_show_status
                    "casting_member_list_computer_logo" -> R.id.iv_show_user_icon
                    "casting_member_list_text" -> R.id.tv_show_user_name
                    else -> 0
                }
                else -> 0
            }
            UITemplateId.TEMPLATE_3,
            UITemplateId.TEMPLATE_4,
            UITemplateId.TEMPLATE_5 -> 0
            else -> when (activityName) {
                // Template 1 splash and main share this table. Unlike template 2, "logo_img"
                // resolves to iv_logo rather than iv_footer_logo. Both streaming keys resolve to
                // the video-app chooser button, which has no entry in the template 2 table.
                ActivityLabel.SENDER_SPLASH_1, ActivityLabel.SENDER_MAIN_1 -> when (viewKey) {
                    "close_button" -> R.id.btn_close
                    "casting_exit_button" -> R.id.btn_exit
                    "alert_image" -> R.id.iv_alert_icon
                    "pin_edit" -> R.id.et_pin_code
                    "main_background" -> R.id.iv_main_bg
                    "version_text" -> R.id.tv_version_and_env
                    "casting_lock_screen_background" -> R.id.layout_setting
                    "logo_img" -> R.id.iv_logo
                    "welcome_text" -> R.id.tv_welcome
                    "casting_tv_text" -> R.id.tv_notice
                    "casting_lock_screen_arrow" -> R.id.iv_lock_screen_arrow
                    "casting_guide_text" -> R.id.tv_casting
                    "alert_text" -> R.id.tv_alert_text
                    "casting_lock_screen_text" -> R.id.tv_lock_screen_tips
                    "brush_frame" -> R.id.iv_pin_down_line
                    "casting_streaming_text" -> R.id.btn_choose_video_app
                    "casting_streaming_button" -> R.id.btn_choose_video_app
                    "cast_button" -> R.id.btn_confirm
                    "wecast_alert_waiting" -> R.id.wca_alert
                    "casting_logo" -> R.id.iv_in_room_logo
                    "wecast_alert_in_room" -> R.id.wca_alert_in_room
                    "casting_in_room_exit_button" -> R.id.btn_in_room_close
                    "casting_exit_text" -> R.id.btn_exit
                    "cast_text" -> R.id.btn_confirm
                    else -> 0
                }
                // Keys for the app-choice guide dialog, whose layout getLayoutId maps from
                // SENDER_GUIDE to wecast_dialog_choose_app.
                ActivityLabel.SENDER_GUIDE -> when (viewKey) {
                    "guide_choose_app_bg" -> R.id.ll_wecast_guide
                    "guide_choose_app_iqiyi" -> R.id.tv_choose_app_iqiyi
                    "guide_choose_app_title" -> R.id.tv_choose_app_title
                    "guide_choose_app_youku" -> R.id.tv_choose_app_youku
                    "guide_close_text" -> R.id.btn_cancel
                    "guide_choose_app_tencent" -> R.id.tv_choose_app_tencent
                    else -> 0
                }
                else -> 0
            }
        }
    }

    /**
     * Returns the layout for activityName under the resolved template, or 0 when the label belongs
     * to the other template or to neither. For example, SENDER_GUIDE gives 0 when mirroring with a
     * scheme other than scheme one.
     */
    override fun getLayoutId(requested: UITemplateId?, activityName: ActivityLabel?): Int {
        val id = resolveTemplate(requested)
        return when (id) {
            UITemplateId.TEMPLATE_2 -> when (activityName) {
                ActivityLabel.SENDER_SPLASH_2 -> R.layout.wecast_activity_splash_2
                ActivityLabel.SENDER_MAIN_2 -> R.layout.wecast_activity_main_2
                ActivityLabel.SENDER_USER_ADD -> R.layout.wecast_user_list_add
                ActivityLabel.SENDER_USER_LIST -> R.layout.wecast_user_list_item
                else -> 0
            }
            UITemplateId.TEMPLATE_3,
            UITemplateId.TEMPLATE_4,
            UITemplateId.TEMPLATE_5 -> 0
            else -> when (activityName) {
                // Template 1 has layouts for splash, main and the guide dialog but none for the
                // user list rows, so SENDER_USER_LIST and SENDER_USER_ADD return 0 here.
                ActivityLabel.SENDER_SPLASH_1 -> R.layout.wecast_activity_splash_1
                ActivityLabel.SENDER_MAIN_1 -> R.layout.wecast_activity_main_1
                ActivityLabel.SENDER_GUIDE -> R.layout.wecast_dialog_choose_app
                else -> 0
            }
        }
    }

    /**
     * No grouped views are defined for any template, so every call returns null whatever its
     * arguments.
     */
    override fun getGroupViewIds(requested: UITemplateId?, activityName: ActivityLabel?, groupKey: String?): IntArray? = null
}
