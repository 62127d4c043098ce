/*
 * Maps an error code to a message in wecast_error_arr: codes 1 to 13 by position, 16 to the
 * second-last entry, any other code to the last.
 */
package com.tencent.wecast.sender.cloud.corpauth

import android.content.Context
import com.tencent.wecast.sender.cloud.R

object ErrorMessageUtils {

    fun getErrorMessage(context: Context, code: Int): String {
        val errorMessages: Array<String> = context.resources.getStringArray(R.array.wecast_error_arr)
        if (1 > code || 13 < code) {
            return if (code == 16) {
                errorMessages[errorMessages.size - 2]
            } else {
                errorMessages[errorMessages.size - 1]
            }
        } else {
            // Codes start at 1, so code 5 reads index 4.
            return errorMessages[code - 1]
        }
    }
}
