/*
 * Reports whether the system animator duration scale is zero, so composables can skip motion.
 */
package com.peldetia.designsystem

import android.provider.Settings
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

@Composable
fun rememberIsReduceMotionEnabled(): Boolean {
    val context = LocalContext.current.contentResolver
    // Cached per content resolver; a missing setting defaults to 1f, so motion counts as enabled.
    return remember(context) {
        // 0f 表示系统关闭了所有动效
        Settings.Global.getFloat(context, Settings.Global.ANIMATOR_DURATION_SCALE, 1f) == 0f
    }
}
