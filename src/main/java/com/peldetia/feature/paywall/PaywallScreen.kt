/*
 * The Peldetia+ page: a ring of portraits round a heart, what Peldetia+ adds, and the plans. A plan
 * tap asks the repository to buy that tier with this activity, restore asks it for an earlier
 * purchase, and each outcome's line shows under the plans. Once the repository reports a
 * subscription the plans give way to a thank-you and, when there is one, the way to the circle.
 * The student plan shows only for a partner school's e-mail; while circleUnavailableMessage is set,
 * that message stands in place of the plans.
 */
package com.peldetia.feature.paywall

import android.app.Activity
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.peldetia.core.billing.EntitlementRepository
import com.peldetia.core.billing.PurchaseOutcome
import com.peldetia.core.billing.SubscriptionTier
import com.peldetia.designsystem.PeldetiaSpacing
import com.peldetia.designsystem.PeldetiaTheme
import com.peldetia.designsystem.PeldetiaTypography
import com.peldetia.designsystem.R
import com.peldetia.designsystem.components.PeldetiaBackButton
import com.peldetia.designsystem.components.PeldetiaLightDivider
import com.peldetia.designsystem.components.PeldetiaLightRow
import com.peldetia.designsystem.components.PeldetiaPageBackdrop
import com.peldetia.designsystem.components.PeldetiaPageSubtitle
import com.peldetia.designsystem.components.PeldetiaPrimaryButton
import com.peldetia.designsystem.components.PeldetiaScriptTitle
import com.peldetia.designsystem.components.PeldetiaSecondaryButton
import com.peldetia.designsystem.components.PeldetiaSoftCard
import com.peldetia.designsystem.components.PeldetiaStatusPill
import com.peldetia.designsystem.components.PeldetiaTab
import com.peldetia.designsystem.components.PeldetiaTabBar
import kotlin.math.cos
import kotlin.math.sin
import kotlinx.coroutines.launch

/** The ring never grows past this, however wide the screen. */
internal val RING_MAX_SIZE = 300.dp

/** Five places 72° apart, the first straight up; the flowers sit halfway between (+36°). */
internal val RING_ANGLES = listOf(-90, -18, 54, 126, 198)

internal val PORTRAITS = listOf(
    R.drawable.peldetia_avatar_smile,
    R.drawable.peldetia_page_happy,
    R.drawable.peldetia_sitting_happy,
    R.drawable.peldetia_mascot_wink,
    R.drawable.peldetia_home_rest,
)

@Composable
fun PaywallScreen(
    repository: EntitlementRepository,
    circleUnavailableMessage: String?,
    onManageCircle: (() -> Unit)?,
    isPartnerSchool: Boolean,
    onBack: () -> Unit,
    onTab: (PeldetiaTab) -> Unit,
    onSos: () -> Unit,
) {
    val activity = LocalContext.current as Activity
    val scope = rememberCoroutineScope()
    val isSubscribed = remember { mutableStateOf(false) }
    val statusMessage = remember { mutableStateOf<String?>(null) }
    // The tier being bought, or null; restoring has its own flag. Either one holds the other taps.
    val buying = remember { mutableStateOf<SubscriptionTier?>(null) }
    val restoring = remember { mutableStateOf(false) }
    val idle = buying.value == null && !restoring.value
    LaunchedEffect(repository) { checkSubscription(repository, isSubscribed, statusMessage) }

    // Success turns the page to its subscribed state; Pending and Failure show their line.
    fun show(outcome: PurchaseOutcome) {
        when (outcome) {
            PurchaseOutcome.Success -> {
                isSubscribed.value = true
                statusMessage.value = null
            }
            is PurchaseOutcome.Pending -> statusMessage.value = outcome.message
            is PurchaseOutcome.Failure -> statusMessage.value = outcome.message
        }
    }
    val buy: (SubscriptionTier) -> Unit = { tier ->
        buying.value = tier
        scope.launch {
            try {
                show(repository.purchase(activity, tier))
            } finally {
                buying.value = null
            }
        }
    }

    PeldetiaPageBackdrop {
        Column(Modifier.fillMaxSize().navigationBarsPadding()) {
            Column(
                Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .statusBarsPadding()
                    .padding(horizontal = 20.dp)
                    .padding(bottom = PeldetiaSpacing.lg),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(PeldetiaSpacing.md),
            ) {
                PeldetiaBackButton(onBack, Modifier.align(Alignment.Start))
                BoxWithConstraints(
                    Modifier.fillMaxWidth(),
                    contentAlignment = Alignment.Center,
                    content = PaywallScreenComposableSingletons.PortraitRing,
                )
                PeldetiaScriptTitle("Peldetia+")
                PeldetiaPageSubtitle("Your Safety Circle, a little closer: know the people you look after are OK.")
                PeldetiaSoftCard(content = PaywallScreenComposableSingletons.PlusFeatures)
                when {
                    isSubscribed.value -> {
                        Line("Peldetia+ is on for your circle. Thank you!")
                        onManageCircle?.let { PeldetiaPrimaryButton("Manage your circle", it, Modifier.fillMaxWidth()) }
                    }
                    circleUnavailableMessage != null -> Line(circleUnavailableMessage)
                    else -> {
                        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                            PaywallRow(
                                "Monthly", "Cancel any time.", "\u20b1299", "a month", "",
                                false, buying.value == SubscriptionTier.MONTHLY, idle,
                                { buy(SubscriptionTier.MONTHLY) },
                            )
                            PaywallRow(
                                "Yearly", "Two months free.", "\u20b12,990", "a year", "Best value",
                                true, buying.value == SubscriptionTier.YEARLY, idle,
                                { buy(SubscriptionTier.YEARLY) },
                            )
                        }
                        if (isPartnerSchool) {
                            Row {
                                PaywallRow(
                                    "Student", "With your school e-mail.", "\u20b1149", "a month", "",
                                    false, buying.value == SubscriptionTier.STUDENT, idle,
                                    { buy(SubscriptionTier.STUDENT) },
                                )
                            }
                        }
                        PeldetiaSecondaryButton(
                            if (restoring.value) "Checking…" else "Restore purchase",
                            onClick = {
                                restoring.value = true
                                scope.launch {
                                    try {
                                        show(repository.restorePurchases())
                                    } finally {
                                        restoring.value = false
                                    }
                                }
                            },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = idle,
                        )
                    }
                }
                statusMessage.value?.let { Line(it) }
            }
            // The paywall sits under the Circle tab, so tapping Circle again reports Circle.
            PeldetiaTabBar(
                selected = PeldetiaTab.Circle,
                onSelect = onTab,
                onSos = onSos,
                onReselect = { onTab(PeldetiaTab.Circle) },
            )
        }
    }
}

/**
 * One plan card, weighted to share its row: [title], [price] [period], [description], and a
 * [badge] pill when it isn't empty. [featured] fills it blush; while [busy] it reads "Opening…";
 * it takes taps only when [enabled].
 */
@Composable
internal fun RowScope.PaywallRow(
    title: String,
    description: String,
    price: String,
    period: String,
    badge: String,
    featured: Boolean,
    busy: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val shape = RoundedCornerShape(14.dp)
    Column(
        modifier = modifier
            .weight(1f)
            .clip(shape)
            .background(if (featured) PeldetiaTheme.colors.blush else PeldetiaTheme.colors.surface)
            .border(1.dp, if (featured) PeldetiaTheme.colors.berry else PeldetiaTheme.colors.shellEdge, shape)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(PeldetiaSpacing.xs),
    ) {
        if (badge.isNotEmpty()) PeldetiaStatusPill(badge, PeldetiaTheme.colors.berry)
        Text(title, style = PeldetiaTypography.label.copy(fontWeight = FontWeight.SemiBold), color = PeldetiaTheme.colors.cocoaInk)
        Text("$price $period", style = PeldetiaTypography.chatTitle, color = PeldetiaTheme.colors.berry)
        Text(
            if (busy) "Opening…" else description,
            style = PeldetiaTypography.chatStatus,
            color = PeldetiaTheme.colors.taupe,
        )
    }
}

/** One feature of Peldetia+ in the card, with a [badge] pill for what isn't out yet. */
@Composable
internal fun PlusRow(icon: ImageVector, title: String, description: String, badge: String? = null) {
    PeldetiaLightRow(
        icon,
        title,
        description,
        onClick = null,
        trailing = badge?.let { { PeldetiaStatusPill(it, PeldetiaTheme.colors.taupe) } },
    )
}

@Composable
internal fun PlusDivider() = PeldetiaLightDivider()

/** A centered line of body text, for the page's messages. */
@Composable
private fun Line(text: String) {
    Text(
        text,
        modifier = Modifier.fillMaxWidth(),
        style = PeldetiaTypography.body,
        color = PeldetiaTheme.colors.cocoaInk,
        textAlign = TextAlign.Center,
    )
}

/** Offsets an item of [itemSize] so its center sits at [angleDegrees] on the ring inside a [ringSize] box. */
internal fun Modifier.onCircle(angleDegrees: Float, ringRadius: Dp, ringSize: Dp, itemSize: Dp): Modifier {
    val angle = Math.toRadians(angleDegrees.toDouble())
    return offset(
        x = ringSize / 2 + ringRadius * cos(angle).toFloat() - itemSize / 2,
        y = ringSize / 2 + ringRadius * sin(angle).toFloat() - itemSize / 2,
    )
}
