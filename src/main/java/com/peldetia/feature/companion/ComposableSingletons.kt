/*
 * Holds two composable lambdas as object fields, built once and reused: a lazy-list section label
 * and a back icon.
 */
package com.peldetia.feature.companion

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.peldetia.designsystem.PeldetiaIcons
import com.peldetia.designsystem.PeldetiaTheme
import com.peldetia.designsystem.components.PeldetiaSectionLabel

internal object ComposableSingletons {
    
    object EmergencyCompanionScreenKt {
        
         /**
          * The LazyItemScope receiver means this lambda can only be used as lazy list item
          * content.
          */
         internal val RealPersonLabel: @Composable LazyItemScope.() -> Unit = { PeldetiaSectionLabel("Prefer to talk to a real person? / Prefiere that a real person?") }
        
         /**
          * A null contentDescription gives the icon no accessibility label of its own.
          */
         internal val BackIcon: @Composable () -> Unit = {
             Icon(
                 PeldetiaIcons.back,
                 contentDescription = null,
                 modifier = Modifier.size(22.dp),
                 tint = PeldetiaTheme.colors.cocoaInk
             )
        }
        
    }
}
