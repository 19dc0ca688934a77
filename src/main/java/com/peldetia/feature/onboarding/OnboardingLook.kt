/*
 * Shared Compose pieces for the onboarding screens, built on the Peldetia design system colours,
 * type, spacing and icons. OnboardingPage is the frame: it stacks a photo backdrop, a cream
 * gradient, optional faint flowers and then a fixed back bar above a scrolling column that
 * receives the caller's content. The other functions are placed inside that column: titles,
 * labelled input fields, cards, links, consent controls and buttons. Nothing here holds state.
 * Field text and checkbox values come in as parameters and changes go back out through callbacks,
 * so the caller owns every value.
 */
package com.peldetia.feature.onboarding

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.BiasAlignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.LinkInteractionListener
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.peldetia.designsystem.peldetiaElevation
import com.peldetia.designsystem.PeldetiaIcons
import com.peldetia.designsystem.PeldetiaShapes
import com.peldetia.designsystem.PeldetiaSpacing
import com.peldetia.designsystem.PeldetiaTheme
import com.peldetia.designsystem.PeldetiaTypography
import com.peldetia.designsystem.components.PeldetiaFlower
import com.peldetia.designsystem.components.PeldetiaPhotoBackdrop

/** Handwritten style for onboarding headlines. */
val OnboardingScript = TextStyle(
    fontFamily = FontFamily.Cursive,
    fontWeight = FontWeight.Bold,
)

/**
 * Default minimum height for OnboardingField. The row grows past it for multi-line text or tall
 * leading and trailing content.
 */
val FIELD_HEIGHT = 56.dp
private val FIELD_CORNER = 16.dp
private val CARD_CORNER = 20.dp
private val HERO_SIZE = 132.dp
private val HERO_DISC = 112.dp
private val HERO_ICON = 54.dp
private val CONSENT_CORNER = 12.dp
private val CONSENT_BOX = 22.dp
private val CONSENT_BOX_CORNER = 6.dp

/** Photo backdrop with a back button and a scrollable content column. */
@Composable
fun OnboardingPage(
  onBack: () -> Unit,
  modifier: Modifier = Modifier,
  scatteredFlowers: Boolean = true,
  content: @Composable ColumnScope.() -> Unit,
) {
  // The backdrop's content is stacked like a Box, because ScatteredFlowers needs a BoxScope
  // receiver. Later children draw on top: gradient first, then flowers, then the page column.
  PeldetiaPhotoBackdrop(modifier.fillMaxSize(), 2.dp) {
    // Cream goes from 72% alpha at the top, through 88% at 45% height, to opaque at the bottom.
    // The photo shows most near the top and not at all at the bottom edge.
    Box(
      Modifier.fillMaxSize().background(
        Brush.verticalGradient(
          0f to PeldetiaTheme.colors.cream.copy(alpha = 0.72f),
          0.45f to PeldetiaTheme.colors.cream.copy(alpha = 0.88f),
          1f to PeldetiaTheme.colors.cream,
        ),
      ),
    )
    // Passing scatteredFlowers = false removes only the backdrop ornaments. The gradient and
    // content are unchanged.
    if (scatteredFlowers) ScatteredFlowers()
    // The inset padding sits on the outer column, so the top bar and the scroll area together stay
    // clear of system bars, cutouts and the keyboard.
    Column(Modifier.fillMaxSize().safeDrawingPadding().imePadding()) {
      // The top bar sits outside the scrolling column, so the back button stays put while content
      // scrolls.
      OnboardingTopBar(onBack)
      // Callers get the ColumnScope of this scrolling column, which already has horizontal lg
      // padding. Their content should not add its own vertical scroll, because nested scrolling in
      // the same direction has no bounded height to measure against.
      Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = PeldetiaSpacing.lg),
        content = content,
      )
    }
  }
}

/**
 * Bar at least one minimum touch target tall, with a round back button pinned to the start edge.
 * The button carries its own "Back" description and Button role, so its icon passes a null
 * description and is not announced twice.
 */
@Composable
private fun OnboardingTopBar(onBack: () -> Unit) {
  Box(
    Modifier.fillMaxWidth()
      .heightIn(min = PeldetiaSpacing.minTouchTarget)
      .padding(horizontal = PeldetiaSpacing.sm, vertical = PeldetiaSpacing.xs),
    contentAlignment = Alignment.Center,
  ) {
    // Clipping comes before clickable so the press ripple is bounded by the pill shape, not a
    // square.
    Box(
      Modifier.align(Alignment.CenterStart)
        .size(PeldetiaSpacing.minTouchTarget)
        .clip(PeldetiaShapes.pill)
        .clickable(role = Role.Button, onClick = onBack)
        .semantics { contentDescription = "Back" },
      contentAlignment = Alignment.Center,
    ) {
      Icon(PeldetiaIcons.back, contentDescription = null, tint = PeldetiaTheme.colors.cocoaInk, modifier = Modifier.size(24.dp))
    }
  }
}

/**
 * Centered page headline in the cursive bold style at 42sp with 50sp line height, in berry.
 * fillMaxWidth is appended to the caller's modifier, so centering works across the column's whole
 * width.
 */
@Composable
fun OnboardingTitle(text: String, modifier: Modifier = Modifier) {
  Text(
    text,
    modifier.fillMaxWidth(),
    color = PeldetiaTheme.colors.berry,
    style = OnboardingScript.copy(fontSize = 42.sp, lineHeight = 50.sp),
    textAlign = TextAlign.Center,
  )
}

/**
 * Centered body-text line under OnboardingTitle. The sm top padding is the gap between the two, so
 * callers need no extra spacer.
 */
@Composable
fun OnboardingSubtitle(text: String, modifier: Modifier = Modifier) {
  Text(
    text,
    modifier.fillMaxWidth().padding(top = PeldetiaSpacing.sm),
    color = PeldetiaTheme.colors.cocoaInk,
    style = PeldetiaTypography.body,
    textAlign = TextAlign.Center,
  )
}

/**
 * Label-style caption with a 6dp bottom gap, meant to sit directly above an input field.
 */
@Composable
fun FieldLabel(text: String, modifier: Modifier = Modifier) {
  Text(
    text,
    modifier.padding(bottom = 6.dp),
    color = PeldetiaTheme.colors.cocoaInk,
    style = PeldetiaTypography.label,
  )
}

/** Rounded input field with optional leading icon or content, trailing content and an error line. */
@Composable
fun OnboardingField(
  value: String,
  onValueChange: (String) -> Unit,
  placeholder: String,
  leadingIcon: ImageVector?,
  accessibilityLabel: String,
  modifier: Modifier = Modifier,
  keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
  visualTransformation: VisualTransformation = VisualTransformation.None,
  singleLine: Boolean = true,
  minHeight: Dp = FIELD_HEIGHT,
  error: String? = null,
  leadingContent: @Composable (() -> Unit)? = null,
  trailingContent: @Composable (() -> Unit)? = null,
) {
  // The same shape is passed to clip and border so the outline follows the clipped corners
  // exactly.
  val shape = RoundedCornerShape(FIELD_CORNER)
  Column(modifier.fillMaxWidth()) {
    // Any non-null error switches the border to the failed colour. An empty error string still
    // does this and also adds a blank error line below.
    Row(
      Modifier.fillMaxWidth()
        .heightIn(min = minHeight)
        .clip(shape)
        .background(PeldetiaTheme.colors.surface.copy(alpha = 0.95f))
        .border(1.dp, if (error != null) PeldetiaTheme.colors.colorStatusFailed else PeldetiaTheme.colors.shellEdge, shape)
        .padding(horizontal = PeldetiaSpacing.md, vertical = PeldetiaSpacing.sm),
      verticalAlignment = if (singleLine) Alignment.CenterVertically else Alignment.Top,
    ) {
      // The icon has no description of its own. Screen readers get the field's accessibilityLabel
      // from the text field's semantics instead.
      leadingIcon?.let {
        Icon(it, null, tint = PeldetiaTheme.colors.taupe, modifier = Modifier.size(20.dp))
      }
      // The spacer comes before the custom content. So with both an icon and content, the spacer
      // separates them. With content alone, it adds an extra sm gap after the row padding.
      leadingContent?.let {
        Spacer(Modifier.width(PeldetiaSpacing.sm))
        it()
      }
      // weight(1f) gives the text field all the width left after the leading and trailing pieces.
      // Its start padding is added only when something leads it, so a bare field starts right at
      // the row's md padding.
      BasicTextField(
        value = value,
        onValueChange = onValueChange,
        singleLine = singleLine,
        keyboardOptions = keyboardOptions,
        visualTransformation = visualTransformation,
        textStyle = PeldetiaTypography.body.copy(color = PeldetiaTheme.colors.cocoaInk),
        cursorBrush = SolidColor(PeldetiaTheme.colors.berry),
        modifier = Modifier.weight(1f)
          .padding(start = if (leadingIcon == null && leadingContent == null) 0.dp else PeldetiaSpacing.sm)
          .semantics { contentDescription = accessibilityLabel },
        decorationBox = { inner ->
          Box(contentAlignment = if (singleLine) Alignment.CenterStart else Alignment.TopStart) {
            // The placeholder is drawn only while value is empty, beneath the inner text field. It
            // vanishes on the first character and is never part of value.
            if (value.isEmpty()) Text(placeholder, color = PeldetiaTheme.colors.taupe, style = PeldetiaTypography.body)
            inner()
          }
        },
      )
      // Trailing content is drawn after the weighted text field, so it always sits at the end edge
      // at its natural width.
      trailingContent?.invoke()
    }
    // The error text sits below the bordered row, not inside it, so showing an error makes the
    // whole component taller.
    error?.let {
      Text(
        it,
        modifier = Modifier.padding(start = PeldetiaSpacing.sm, top = 6.dp),
        color = PeldetiaTheme.colors.colorStatusFailed,
        style = PeldetiaTypography.label,
      )
    }
  }
}

/** Summary card with an icon, a title, a detail line and a chevron. */
@Composable
fun OnboardingInfoCard(icon: ImageVector, title: String, detail: String, modifier: Modifier = Modifier) {
  // The card has no click handling. Any tap behaviour for the chevron row must come in through
  // modifier.
  Row(
    modifier.fillMaxWidth()
      .clip(RoundedCornerShape(CARD_CORNER))
      .background(PeldetiaTheme.colors.blush.copy(alpha = 0.92f))
      .padding(horizontal = PeldetiaSpacing.md, vertical = PeldetiaSpacing.md),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Icon(icon, null, tint = PeldetiaTheme.colors.berry, modifier = Modifier.size(24.dp))
    // The weighted middle column takes the spare width, so the chevron is pushed to the end edge
    // and long titles or details wrap inside the column.
    Column(Modifier.weight(1f).padding(horizontal = PeldetiaSpacing.md)) {
      Text(title, color = PeldetiaTheme.colors.cocoaInk, style = PeldetiaTypography.label.copy(fontWeight = FontWeight.SemiBold))
      Text(detail, modifier = Modifier.padding(top = 2.dp), color = PeldetiaTheme.colors.taupe, style = PeldetiaTypography.chatStatus)
    }
    Icon(PeldetiaIcons.chevronForward, null, tint = PeldetiaTheme.colors.taupe, modifier = Modifier.size(14.dp))
  }
}

/** Centered, full-width tappable text link. */
@Composable
fun OnboardingTextLink(text: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
  // Padding comes after clickable in the chain, so the tappable area includes the md vertical
  // padding. Clipping first bounds the ripple to the pill.
  Text(
    text,
    modifier
      .fillMaxWidth()
      .clip(PeldetiaShapes.pill)
      .clickable(role = Role.Button, onClick = onClick)
      .padding(vertical = PeldetiaSpacing.md),
    color = PeldetiaTheme.colors.berry,
    style = PeldetiaTypography.label.copy(fontWeight = FontWeight.SemiBold),
    textAlign = TextAlign.Center,
  )
}

/** Ringed circular disc with a centered glyph and a few flower accents. */
@Composable
fun OnboardingHero(icon: ImageVector, modifier: Modifier = Modifier) {
  // The ring is 132dp and the disc 112dp, so a 10dp band of transparent space on each side
  // separates the disc from the outer ring.
  val size = HERO_SIZE
  Box(modifier.size(size), contentAlignment = Alignment.Center) {
    // This layer is only a 1dp translucent outline. Its inside stays transparent.
    Box(Modifier.size(size).clip(CircleShape).border(1.dp, PeldetiaTheme.colors.blushDeep.copy(alpha = 0.7f), CircleShape))
    Box(
      Modifier.size(HERO_DISC).clip(CircleShape).background(
        Brush.radialGradient(listOf(PeldetiaTheme.colors.surface.copy(alpha = 0.92f), PeldetiaTheme.colors.blush)),
      ),
    )
    // The glyph is drawn after the disc so it sits on top of the gradient. At 54dp it fills about
    // half the disc.
    Icon(icon, null, tint = PeldetiaTheme.colors.berry.copy(alpha = 0.9f), modifier = Modifier.size(HERO_ICON))
    // Gently scattered flourish flowers around the crest.
    Flower(PeldetiaTheme.colors.berry.copy(alpha = 0.8f), filled = true, modifier = Modifier.align(BiasAlignment(-0.95f, -0.75f)).size(18.dp))
    // BiasAlignment maps -1 to 1 onto the free space. For this 14dp flower at horizontal bias 1 in
    // the 132dp box, x = (132 − 14) × (1 + 1) / 2 = 118dp, so it touches the right edge.
    Flower(PeldetiaTheme.colors.berry.copy(alpha = 0.55f), filled = false, modifier = Modifier.align(BiasAlignment(1f, -0.5f)).size(14.dp))
    // Vertical bias 0.95 in the 132dp box puts this 12dp flower at y = (132 − 12) × 1.95 / 2 =
    // 117dp, almost at the bottom.
    Flower(PeldetiaTheme.colors.berry.copy(alpha = 0.5f), filled = false, modifier = Modifier.align(BiasAlignment(0.8f, 0.95f)).size(12.dp))
  }
}

/** Scattered flower ornaments for the page backdrop. */
@Composable
private fun BoxScope.ScatteredFlowers() {
  // One shared colour at 30% alpha keeps these backdrop flowers fainter than the hero's 50–80%
  // ones. Each bias pushes a flower toward a different edge of the page.
  val c = PeldetiaTheme.colors.berry.copy(alpha = 0.3f)
  Flower(c, filled = true, modifier = Modifier.align(BiasAlignment(-0.86f, -0.52f)).size(16.dp))
  Flower(c, filled = false, modifier = Modifier.align(BiasAlignment(0.92f, -0.34f)).size(20.dp))
  Flower(c, filled = true, modifier = Modifier.align(BiasAlignment(0.8f, 0.62f)).size(14.dp))
  Flower(c, filled = false, modifier = Modifier.align(BiasAlignment(-0.9f, 0.8f)).size(18.dp))
}

/** Horizontal divider with a centered "or"; hidden from accessibility services. */
@Composable
fun OrRule(modifier: Modifier = Modifier) {
  // An empty clearAndSetSemantics block strips the "or" text and lines from the accessibility tree
  // entirely.
  Row(
    modifier.fillMaxWidth().clearAndSetSemantics { },
    horizontalArrangement = Arrangement.Center,
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // Both lines take weight 1f, so they split the leftover width equally and the "or" label stays
    // centered.
    Box(Modifier.weight(1f).height(1.dp).background(PeldetiaTheme.colors.shellEdge))
    Text(
      "or",
      Modifier.padding(horizontal = PeldetiaSpacing.md),
      color = PeldetiaTheme.colors.taupe,
      style = PeldetiaTypography.label,
    )
    Box(Modifier.weight(1f).height(1.dp).background(PeldetiaTheme.colors.shellEdge))
  }
}

/** A small flower ornament. */
@Composable
fun Flower(color: Color, filled: Boolean, modifier: Modifier = Modifier) =
  PeldetiaFlower(color, filled, modifier)

/** Consent sentence with tappable Terms of Service and Privacy Policy links. */
@Composable
fun LegalConsentLine(onOpenTerms: () -> Unit, onOpenPrivacy: () -> Unit, modifier: Modifier = Modifier) {
  // One span style is shared by both links through TextLinkStyles, so they always look identical.
  val linkStyle = SpanStyle(
    color = PeldetiaTheme.colors.berry,
    fontWeight = FontWeight.SemiBold,
    textDecoration = TextDecoration.Underline,
  )
  // Each withLink call tags only the text appended inside its block. Tapping "Terms of Service" or
  // "Privacy Policy" runs that link's listener, and the rest of the sentence is plain text.
  val text = buildAnnotatedString {
    append("By creating an account you agree to our ")
    // The listener calls the onOpenTerms captured in this composition. A new callback takes effect
    // when the string is rebuilt on recomposition.
    withLink(LinkAnnotation.Clickable("terms", TextLinkStyles(linkStyle), LinkInteractionListener { onOpenTerms() })) {
      append("Terms of Service")
    }
    append(" and ")
    withLink(LinkAnnotation.Clickable("privacy", TextLinkStyles(linkStyle), LinkInteractionListener { onOpenPrivacy() })) {
      append("Privacy Policy")
    }
    append(".")
  }
  // The annotated string goes straight to Text, which makes its clickable link annotations
  // tappable without any extra click modifier.
  Text(
    text,
    modifier.fillMaxWidth().padding(top = PeldetiaSpacing.md),
    color = PeldetiaTheme.colors.taupe,
    style = PeldetiaTypography.chatStatus,
    textAlign = TextAlign.Center,
  )
}

/**
 * Checkbox row whose whole area, text included, toggles the value with Checkbox semantics.
 * toggleable passes the inverted value: with checked = false, a tap calls onCheckedChange(true).
 * The box only changes once the caller passes true back in.
 */
@Composable
fun ConsentCheckbox(checked: Boolean, onCheckedChange: (Boolean) -> Unit, text: String, modifier: Modifier = Modifier) {
  Row(
    modifier.fillMaxWidth()
      .heightIn(min = PeldetiaSpacing.minTouchTarget)
      .clip(RoundedCornerShape(CONSENT_CORNER))
      .toggleable(value = checked, role = Role.Checkbox, onValueChange = onCheckedChange)
      .padding(vertical = PeldetiaSpacing.sm),
    verticalAlignment = Alignment.Top,
  ) {
    // With the row aligned to Top, the 2dp top padding lines the 22dp box up with the first text
    // line instead of the row's top edge.
    Box(
      Modifier.padding(top = 2.dp)
        .size(CONSENT_BOX)
        .clip(RoundedCornerShape(CONSENT_BOX_CORNER))
        .background(if (checked) PeldetiaTheme.colors.berry else PeldetiaTheme.colors.surface)
        .border(1.dp, if (checked) PeldetiaTheme.colors.berry else PeldetiaTheme.colors.shellEdge, RoundedCornerShape(CONSENT_BOX_CORNER)),
      contentAlignment = Alignment.Center,
    ) {
      // The check glyph exists only while checked. Unchecked shows an empty surface-coloured box
      // with an edge border.
      if (checked) {
        Icon(PeldetiaIcons.confirmed, null, tint = PeldetiaTheme.colors.onBerry, modifier = Modifier.size(15.dp))
      }
    }
    Text(
      text,
      Modifier.padding(start = PeldetiaSpacing.sm),
      color = PeldetiaTheme.colors.cocoaInk,
      style = PeldetiaTypography.chatStatus,
    )
  }
}

/**
 * Full-width emergency action at least 52dp tall, with icon and text in the emergency colour. The
 * onClickLabel "Start SOS" is what accessibility services announce as the tap action. Unlike the
 * other links it sets no Button role.
 */
@Composable
fun OnboardingEmergencyLink(onClick: () -> Unit, modifier: Modifier = Modifier) {
  val tint = PeldetiaTheme.colors.colorEmergencyActive
  Row(
    modifier.fillMaxWidth()
      .heightIn(min = 52.dp)
      .clip(PeldetiaShapes.pill)
      .clickable(onClickLabel = "Start SOS", onClick = onClick),
    horizontalArrangement = Arrangement.Center,
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // The icon has a null description because the adjacent text already states the action.
    Icon(PeldetiaIcons.callPhone, null, tint = tint, modifier = Modifier.size(18.dp))
    Text(
      "Emergency? Get help now",
      Modifier.padding(start = 8.dp),
      color = tint,
      style = PeldetiaTypography.label.copy(fontSize = 16.sp, fontWeight = FontWeight.SemiBold),
    )
  }
}

/**
 * Raised content card with 24dp corners, shell background, edge border and 14dp inner padding on
 * every side. The single shape value is shared by the elevation, clip and border so their outlines
 * agree.
 */
@Composable
fun OnboardingCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
  val shape = RoundedCornerShape(24.dp)
  Column(
    modifier.fillMaxWidth()
      .peldetiaElevation(5.dp, shape)
      .clip(shape)
      .background(PeldetiaTheme.colors.shell)
      .border(1.dp, PeldetiaTheme.colors.shellEdge, shape)
      .padding(horizontal = 14.dp, vertical = 14.dp),
    content = content,
  )
}

/**
 * Pill button at a fixed 52dp height. When enabled is false, clickable ignores taps and the label
 * turns taupe. The background, border and elevation stay the same in both states.
 */
@Composable
fun OnboardingSecondaryButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true) {
  Box(
    modifier.fillMaxWidth()
      .height(52.dp)
      .peldetiaElevation(2.dp, PeldetiaShapes.pill)
      .clip(PeldetiaShapes.pill)
      .background(PeldetiaTheme.colors.surface.copy(alpha = 0.95f))
      .border(1.dp, PeldetiaTheme.colors.shellEdge, PeldetiaShapes.pill)
      .clickable(enabled = enabled, role = Role.Button, onClick = onClick),
    contentAlignment = Alignment.Center,
  ) {
    Text(
      text,
      color = if (enabled) PeldetiaTheme.colors.cocoaInk else PeldetiaTheme.colors.taupe,
      style = PeldetiaTypography.label.copy(fontWeight = FontWeight.SemiBold),
    )
  }
}

/** Eyebrow labels of the onboarding steps, in order: the account, then the profile. */
val ONBOARDING_STEP_LABELS = listOf("YOUR ACCOUNT", "ABOUT YOU")

/**
 * Step marker for a hero: one short bar per step, the current one ([stepIndex]) in berry, then the
 * small, widely spaced [eyebrow] caption.
 */
@Composable
fun OnboardingStepHeader(stepIndex: Int, eyebrow: String, modifier: Modifier = Modifier) {
  Column(modifier) {
    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
      ONBOARDING_STEP_LABELS.indices.forEach { index ->
        Box(
          Modifier.width(if (index == stepIndex) 18.dp else 8.dp)
            .height(4.dp)
            .clip(CircleShape)
            .background(if (index == stepIndex) PeldetiaTheme.colors.berry else PeldetiaTheme.colors.shellEdge),
        )
      }
    }
    Text(
      eyebrow,
      Modifier.padding(top = 8.dp),
      color = PeldetiaTheme.colors.taupe,
      style = PeldetiaTypography.chatStatus.copy(fontSize = 10.sp, fontWeight = FontWeight.Medium, letterSpacing = 2.sp),
    )
  }
}

/** Hero heading and a one-line hint under it; the heading is the screen's accessibility heading. */
@Composable
fun OnboardingIntro(title: String, body: String, modifier: Modifier = Modifier) {
  Column(modifier) {
    Text(
      title,
      Modifier.semantics { heading() },
      color = PeldetiaTheme.colors.cocoaInk,
      style = PeldetiaTypography.settingsRow.copy(fontSize = 24.sp, fontWeight = FontWeight.Bold, lineHeight = 29.sp),
    )
    Text(
      body,
      Modifier.padding(top = 8.dp),
      color = PeldetiaTheme.colors.taupe,
      style = PeldetiaTypography.chatStatus.copy(fontSize = 13.sp, lineHeight = 18.sp),
    )
  }
}
