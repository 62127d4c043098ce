/*
 * Holds line width and color, starting at 1 and transparent.
 */
package com.tencent.xcast

import android.graphics.Color

internal class GLPaint {

    var lineWidth = 1f

    var color = Color.TRANSPARENT
}
