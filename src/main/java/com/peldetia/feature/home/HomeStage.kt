/*
 * Builds the home screen's pieces in Compose: a faded background wash, the ring stage with the
 * portrait, three satellite buttons and animated doodles, the "Talk to me" card, status tiles and
 * a recent-chat row. HomeRingStage turns the space it is given into a single scale factor and a
 * horizontal offset. It passes both to HomeDoodles, so the doodles and the ring share one
 * geometry, and places RingDecor and RingButton in that same stage-local space. Every action is a
 * caller-supplied lambda. Each tile passes one interaction source to both its press-scale modifier
 * and its clickable, so the shrink follows the same touches that fire the click.
 */
package com.peldetia.feature.home

import androidx.compose.animation.core.EaseInOut
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.BiasAlignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.peldetia.designsystem.PeldetiaLineIcons
import com.peldetia.designsystem.PeldetiaTheme
import com.peldetia.designsystem.PeldetiaTypography
import com.peldetia.designsystem.R
import com.peldetia.designsystem.peldetiaElevation
import com.peldetia.designsystem.rememberIsReduceMotionEnabled
import com.peldetia.designsystem.components.PeldetiaIconDisc
import com.peldetia.designsystem.components.PeldetiaShared
import com.peldetia.designsystem.components.peldetiaPressScale
import com.peldetia.designsystem.components.peldetiaSharedBounds
import com.peldetia.designsystem.components.peldetiaSharedElement
import com.peldetia.designsystem.components.peldetiaTileShape

import kotlin.math.cos
import kotlin.math.sin

@Composable
fun HomeRoomWash(modifier: Modifier = Modifier) {
  Image(
    painter = painterResource(R.drawable.peldetia_home_background),
    contentDescription = null,
    contentScale = ContentScale.Crop,
    alignment = BiasAlignment(0f, -0.4f),
    // Faint wash of the background art that fades out toward the bottom edge.
    modifier =
      modifier
        .graphicsLayer { alpha = 0.32f; compositingStrategy = CompositingStrategy.Offscreen }
        .drawWithContent {
          // The Offscreen strategy set on the layer above lets DstIn blend only against this
          // image's own pixels; otherwise the mask would also erase whatever lies behind it. The
          // content is drawn first, then masked: fully kept down to 45% of the height, then faded
          // to nothing at the bottom edge.
          drawContent()
          drawRect(
            Brush.verticalGradient(
              0f to Color.Black,
              0.45f to Color.Black,
              1f to Color.Transparent,
            ),
            blendMode = BlendMode.DstIn,
          )
        },
  )
}

/**
 * The ring stage: doodles, Peldetia's portrait at the center of a decorated ring, and three
 * satellite buttons. Callbacks keep gating/navigation injected.
 */
@Composable
fun HomeRingStage(
  onChat: () -> Unit,
  onFindHelp: () -> Unit,
  onShare: () -> Unit,
  sharing: Boolean,
  modifier: Modifier = Modifier,
  portrait: @Composable BoxScope.() -> Unit,
) {
  // BoxWithConstraints exposes maxWidth and maxHeight. The scale factor s below comes from them: a
  // 390dp width gives 1.0, 360dp gives about 0.92, and 480dp is clamped to 1.12. A bounded height
  // of 240dp then caps s at 240/274 ≈ 0.88. The 0.6 floor holds even when the height is smaller
  // than 274·0.6.
  BoxWithConstraints(
    modifier = modifier.fillMaxWidth(),
    contentAlignment = Alignment.Center,
  ) {
    // The 236x274 stage scales with the available width, and with the height when it is bounded.
    val s = (maxWidth.value / FRAME).coerceIn(0.84f, 1.12f).let { p ->
      if (maxHeight.value.isFinite()) minOf(p, maxHeight.value / 274f).coerceAtLeast(0.6f) else p
    }
    val stageW: Dp = 236.dp * s
    val stageH: Dp = 274.dp * s
    val cx: Dp = stageW / 2                                   // stage-local center
    // At s = 1 this is 104dp on a 236dp stage, which nearly matches RingDecor's 132/300 orbit, so
    // the buttons sit on the dashed ring.
    val ringR: Dp = stageW * 0.44067797f                      // ring radius
    // left places the square ring box in track coordinates. left0 centers the wider 390-unit
    // doodle frame instead, so it can go negative: with a 300dp width, s clamps to 0.84 and left0
    // = (300 − 327.6)/2 ≈ −13.8.
    val left: Dp = (maxWidth - stageW) / 2                   // stage's left edge within the track
    val left0: Float = (maxWidth.value - FRAME * s) / 2      // doodle (design-frame) space offset
    // The outer box is taller than the square ring box to leave room for the 90° button's label.
    // At s = 1 that button's top is at 222 − 24 = 198dp, and disc, gap and label reach about
    // 265dp, under 274.
    Box(Modifier.fillMaxWidth().height(stageH)) {
      // Drawn first, so the doodles sit behind the ring, the portrait and the buttons.
      HomeDoodles(Modifier.fillMaxSize(), s, left0)

      // The ring decoration is drawn behind the portrait disc.
      Box(modifier = Modifier.offset(x = left).size(stageW)) {
        RingDecor(Modifier.fillMaxSize())
        // 0.7711864 of the 236dp stage is 182dp at s = 1.
        val diskSize: Dp = stageW * 0.7711864f
        // The shadow comes before the clip so it renders outside the circle. The border follows
        // the background so the white ring paints over the blush fill.
        Box(
          modifier =
            Modifier
              .align(Alignment.Center)
              .size(diskSize)
              .peldetiaSharedElement(PeldetiaShared.PORTRAIT)
              .shadow(14.dp, CircleShape, ambientColor = PeldetiaTheme.colors.cocoa.copy(alpha = 0.14f), spotColor = PeldetiaTheme.colors.cocoa.copy(alpha = 0.20f))
              .clip(CircleShape)
              .background(PeldetiaTheme.colors.blush)
              .border(5.dp, Color.White, CircleShape),
        ) {
          // The same background art as HomeRoomWash fills the disc at 90% opacity, behind the
          // portrait.
          Image(
            painter = painterResource(R.drawable.peldetia_home_background),
            contentDescription = null,
            contentScale = ContentScale.Crop,
            alignment = BiasAlignment(0f, -0.4f),
            modifier = Modifier.fillMaxSize().graphicsLayer { alpha = 0.9f },
          )
          // requiredWidth lets the portrait box grow to 108% of the disc, ignoring the disc's
          // constraint. The overflow is hidden by the circle clip. At a 182dp disc the box is
          // about 196.6dp wide and 177.6dp tall, bottom-aligned and nudged right by 3% of the
          // disc.
          Box(
            modifier =
              Modifier
                .align(Alignment.BottomCenter)
                .offset(x = diskSize * 0.03f)
                .requiredWidth(diskSize * 1.08f)
                .aspectRatio(1.1070589f),
          ) { portrait() }
        }
      }
      // Each button is centered on its angle on the ring.
      listOf(
        Triple(152f, "Chat" to PeldetiaLineIcons.chat, onChat),
        Triple(90f, "Find help" to PeldetiaLineIcons.search, onFindHelp),
        Triple(28f, (if (sharing) "Sharing…" else "Share location") to PeldetiaLineIcons.pin, onShare),
      ).forEach { (deg, item, onClick) ->
        val (label, icon) = item
        // The y axis points down, so 90° is straight below the center, 28° is lower right and 152°
        // is lower left.
        val rad = Math.toRadians(deg.toDouble())
        // The ring box is square with side stageW, so its center y equals cx. At s = 1 and 28°,
        // cxB = left + 118 + 91.8 and cyB = 48.8 + 118 = 166.8dp.
        val cxB = left + cx + ringR * cos(rad).toFloat()
        val cyB = ringR * sin(rad).toFloat() + cx
        // Subtracting 50dp (half the 100dp width) and 24dp (half the 48dp disc) puts the disc's
        // center on the ring point. The spoken description is picked by matching the label text,
        // so renaming a label without updating the matching branch falls through to the share
        // wording.
        RingButton(
          title = label,
          icon = icon,
          description =
            when (label) {
              "Chat" -> "Chat. Type to Peldetia."
              "Find help" -> "Find help near you."
              else -> if (sharing) "Sharing your location" else "Share where you are"
            },
          onClick = onClick,
          modifier = Modifier.offset(x = cxB - 50.dp, y = cyB - 24.dp).width(100.dp),
        )
      }
    }
  }
}

// Icon disc on top, with its label underneath.
@Composable
private fun RingButton(
  title: String,
  icon: ImageVector,
  description: String,
  onClick: () -> Unit,
  modifier: Modifier = Modifier,
) {
  // Draws a 48dp icon disc above a single-line label, as one button.
  val colors = PeldetiaTheme.colors
  val labelStyle = PeldetiaTypography.chatStatus.copy(
    fontSize = 13.sp,
    fontWeight = FontWeight.SemiBold,
    lineHeight = 16.sp,
  )
  // The clip comes before clickable so the ripple stays inside the rounded shape. Merging
  // descendants under one contentDescription makes screen readers announce only that text, not the
  // label.
  Column(
    modifier =
      modifier
        .clip(RoundedCornerShape(16.dp))
        .clickable(role = Role.Button, onClick = onClick)
        .semantics(mergeDescendants = true) { contentDescription = description },
    horizontalAlignment = Alignment.CenterHorizontally,
  ) {
    // This soft cocoa shadow is the only elevation on the disc.
    PeldetiaIconDisc(
      icon = icon,
      modifier = Modifier.shadow(6.dp, CircleShape, ambientColor = colors.cocoa.copy(alpha = 0.12f), spotColor = colors.cocoa.copy(alpha = 0.16f)),
      size = 48.dp,
      iconSize = 21.dp,
    )
    // Single-line label on a cream pill.
    Text(
      text = title,
      style = labelStyle,
      color = colors.cocoaInk,
      maxLines = 1,
      modifier =
        Modifier
          .padding(top = 3.dp)
          .clip(RoundedCornerShape(6.dp))
          .background(colors.cream)
          .padding(horizontal = 4.dp),
    )
  }
}

/** Dashed ring with petal dots on it and short burst rays, drawn behind the portrait. */
@Composable
private fun RingDecor(modifier: Modifier = Modifier) {
  // The ring and dot colors are fixed values, not theme colors.
  val ring = Color(0xFFE2C9C4)
  val dot = Color(0xFFC99198)
  val accent = Color(0xFFB9777D)
  // clearAndSetSemantics with an empty block hides this purely decorative canvas from
  // accessibility services.
  Canvas(modifier.clearAndSetSemantics { }) {
    // The decor is authored in a 300-unit square; s converts those units to pixels for this canvas
    // size.
    val s = size.width / 300f
    val c = Offset(size.width / 2f, size.height / 2f)
    val r = 132f * s
    // Faint dashed orbit.
    drawCircle(
      color = ring,
      radius = r,
      center = c,
      style =
        Stroke(
          width = 2.dp.toPx(),
          cap = StrokeCap.Round,
          pathEffect = PathEffect.dashPathEffect(floatArrayOf(3f * s, 9f * s)),
        ),
    )
    // A small dot with five petals at each of these angles on the orbit.
    listOf(-150f, -30f, 180f, 0f).forEach { deg ->
      val rad = Math.toRadians(deg.toDouble())
      // Dots sit on the orbit at −150° and −30° (upper left and upper right) and at 180° and 0°
      // (the two sides).
      val center = Offset(c.x + r * cos(rad).toFloat(), c.y + r * sin(rad).toFloat())
      drawCircle(dot, 2.2f * s, center)
      // Five petals spaced 72° apart start at −90°, so the first points straight up. Each petal is
      // 4.6 units from the dot's center.
      repeat(5) { i ->
        val a = Math.toRadians(-90.0 + i * 72.0)
        drawCircle(
          dot,
          3f * s,
          Offset(center.x + 4.6f * s * cos(a).toFloat(), center.y + 4.6f * s * sin(a).toFloat()),
        )
      }
    }
    // Short rays fanning out from a point, one per angle.
    fun bursts(bx: Float, by: Float, angles: List<Float>) {
      // bx and by are 300-unit design coordinates, not offsets from the center. Each ray runs from
      // 8 to 16 units out along its angle, and the whole point is then scaled by s.
      for (deg in angles) {
        val rad = Math.toRadians(deg.toDouble())
        val ux = cos(rad).toFloat()
        val uy = sin(rad).toFloat()
        drawLine(
          color = accent,
          start = Offset((bx + ux * 8f) * s, (by + 8f * uy) * s),
          end = Offset((bx + ux * 16f) * s, (by + uy * 16f) * s),
          strokeWidth = 2.2f.dp.toPx(),
          cap = StrokeCap.Round,
        )
      }
    }
    // One fan of three rays is drawn upper right and one of two rays upper left.
    bursts(248f, 52f, listOf(-60f, -25f, 10f))
    bursts(56f, 60f, listOf(-150f, -115f))
  }
}

// Hand-drawn doodles scattered around the stage (butterfly, sparkle, heart, trail), gently
// animated unless reduced motion is on.
private const val BUTTERFLY = "M0 -2C-4 -10 -12 -10 -11 -4C-10 1 -4 1 0 0Z M0 -2C4 -10 12 -10 11 -4C10 1 4 1 0 0Z M0 0C-5 2 -8 7 -5 9C-2 10 -1 5 0 1Z M0 0C5 2 8 7 5 9C2 10 1 5 0 1Z M0 -4V7M0 -4C-1 -7 -2 -8 -4 -9M0 -4C1 -7 2 -8 4 -9"
private const val SPARKLE = "M0 -10C1 -3 3 -1 10 0C3 1 1 3 0 10C-1 3 -3 1 -10 0C-3 -1 -1 -3 0 -10Z"
private const val HEART = "M0 5C-8 -1 -6 -9 0 -4C6 -9 8 -1 0 5Z"
// The dashed doodle trail.
private const val TRAIL = "M70 58C84 80 56 94 46 84C36 74 54 64 58 80C62 96 48 108 40 122"
/**
 * One value serves both HomeRingStage's width-to-scale division and its doodle offset, so changing
 * it moves the doodles and resizes the stage together.
 */
private const val FRAME = 390f        // design frame width; doodle coords are authored against it

/**
 * Draws the doodles in the 390-unit frame: the trail first, then the butterfly, sparkle and heart,
 * each animated by its own value.
 */
@Composable
private fun HomeDoodles(modifier: Modifier, s: Float, left0: Float) {
  val ink = PeldetiaTheme.colors.cocoaInk.copy(alpha = 0.78f)
  // The paths are parsed once and remembered. clear() resets the shared parser after each string
  // so every path holds only its own commands.
  val paths = remember {
    val p = PathParser()
    listOf(BUTTERFLY, SPARKLE, HEART, TRAIL).map {
      val path = p.parsePathString(it).toPath()
      p.clear()
      path
    }
  }
  // This destructuring depends on the order of the list above.
  val (butterfly, sparkle, heart, trail) = paths
  val reduceMotion = rememberIsReduceMotionEnabled()
  val motion = rememberInfiniteTransition(label = "homeDoodles")
  // With reduced motion on, start and end are equal, so the value stays at 0 and the butterfly
  // stays still. The other animations below follow the same pattern.
  val floatA = motion.animateFloat(
    0f,
    if (reduceMotion) 0f else 1f,
    infiniteRepeatable(tween(3500, easing = EaseInOut), RepeatMode.Reverse),
    label = "float",
  )
  val floatB = motion.animateFloat(
    0f,
    if (reduceMotion) 0f else 1f,
    infiniteRepeatable(tween(4500, easing = EaseInOut), RepeatMode.Reverse),
    label = "slow",
  )
  // twinkle runs the other way: with reduced motion it is pinned at 1, leaving the sparkle at full
  // size and full opacity.
  val twinkle = motion.animateFloat(
    if (reduceMotion) 1f else 0f,
    1f,
    infiniteRepeatable(tween(2500, easing = EaseInOut), RepeatMode.Reverse),
    label = "twinkle",
  )
  // Restart with linear easing gives a steady one-way crawl of the dash pattern, unlike the
  // reversing floats above.
  val trailDash = motion.animateFloat(
    0f,
    if (reduceMotion) 0f else 1f,
    infiniteRepeatable(tween(6000, easing = LinearEasing), RepeatMode.Restart),
    label = "dash",
  )

  Canvas(modifier.clearAndSetSemantics { }) {
    // g is pixels per design unit. Stroke widths are divided by the active scale so that lines
    // stay 1.1dp thick on screen after scaling.
    val unit = 1.dp.toPx()
    val g = s * unit                                       // doodle scale in px
    val hair = 1.1f.dp.toPx()

    // Dashed trail whose dash phase runs with `trailDash`.
    withTransform({
      // The trail uses the same offset and −6 unit lift as at(), but its coordinates are absolute,
      // so it needs no further translation.
      translate(left0 * unit, -6f * g)
      scale(g, g, Offset.Zero)
    }) {
      // The dash period is 1.5 + 5 = 6.5 units, so a phase moving from 0 to −6.5 shifts exactly
      // one period. The Restart loop therefore has no visible jump.
      drawPath(
        trail,
        ink.copy(alpha = ink.alpha * 0.7f),
        style =
          Stroke(
            width = hair / g,
            cap = StrokeCap.Round,
            pathEffect = PathEffect.dashPathEffect(floatArrayOf(1.5f, 5f), trailDash.value * -6.5f),
          ),
      )
    }

    // Doodle coords live in the 390-wide design frame; `left0` centers that frame on the stage.
    fun at(dx: Float, dy: Float): Offset = Offset(left0 * unit + dx * g, (dy - 6f) * g)

    // Translate, then rotate, then scale, all about the origin, so each path's own origin is the
    // anchor placed at (dx, dy).
    fun drawInk(
      path: Path,
      dx: Float,
      dy: Float,
      scaleBy: Float,
      rotDeg: Float = 0f,
      opacity: Float = 1f,
    ) {
      val k = g * scaleBy
      withTransform({
        translate(at(dx, dy).x, at(dx, dy).y)
        rotate(rotDeg, Offset.Zero)
        scale(k, k, Offset.Zero)
      }) {
        drawPath(
          path,
          ink.copy(alpha = ink.alpha * opacity),
          style = Stroke(width = hair / k, cap = StrokeCap.Round, join = StrokeJoin.Round),
        )
      }
    }

    // Butterfly drifting and tilting, a twinkling sparkle, and a slowly floating heart.
    drawInk(butterfly, 62f + floatA.value * 3f, 38f - floatA.value * 5f, 1.25f, -18f + floatA.value * 4f)
    // The sparkle's scale swings between 0.595 and 0.7 and its opacity between 0.35 and 1, both
    // driven by twinkle.
    drawInk(sparkle, 328f, 42f, 0.7f * (0.85f + twinkle.value * 0.15f), opacity = 0.35f + twinkle.value * 0.65f)
    // The heart drifts up to 2 units right and 4 units up while tilting up to 3°.
    drawInk(heart, 350f + floatB.value * 2f, 150f - floatB.value * 4f, 0.7f, floatB.value * 3f)
  }
}

/**
 * The primary "Talk to me" card, with Peldetia's face art fitted to the card height and pinned to
 * its aspect ratio at the bottom end.
 */
@Composable
fun TalkToMeCard(onClick: () -> Unit, subtitle: String, modifier: Modifier = Modifier) {
  // One interaction source feeds both peldetiaPressScale and clickable, so the press animation
  // responds to the clicks.
  val interactionSource = remember { MutableInteractionSource() }
  val colors = PeldetiaTheme.colors
  // The press scale is applied outermost so the whole card, shadow included, shrinks. The
  // elevation comes before the clip so its shadow isn't clipped away.
  Box(
    modifier =
      modifier
        .fillMaxWidth()
        .height(104.dp)
        .peldetiaPressScale(interactionSource)
        .peldetiaElevation(6.dp, peldetiaTileShape)
        .clip(peldetiaTileShape)
        .background(colors.surface)
        .border(1.dp, colors.shellEdge, peldetiaTileShape)
        .clickable(interactionSource, LocalIndication.current, role = Role.Button, onClick = onClick)
        .semantics(mergeDescendants = true) { contentDescription = "Talk to Peldetia. $subtitle" },
  ) {
    // fillMaxHeight on the 104dp card with this aspect ratio makes the art about 149dp wide,
    // pinned to the bottom end.
    Image(
      painter = painterResource(R.drawable.peldetia_page_happy),
      contentDescription = null,
      contentScale = ContentScale.Fit,
      alignment = Alignment.BottomEnd,
      modifier =
        Modifier
          .align(Alignment.BottomEnd)
          .padding(end = 6.dp)
          .fillMaxHeight()
          .aspectRatio(1.4338461f),
    )
    // The text column has a fixed 168dp width at the start. It shares the Box with the image
    // rather than sitting beside it in a row.
    Column(
      modifier = Modifier.align(Alignment.CenterStart).padding(start = 20.dp).width(168.dp),
      horizontalAlignment = Alignment.Start,
    ) {
      Text(
        "Talk to me",
        style = PeldetiaTypography.homeIntro.copy(fontSize = 22.sp, fontWeight = FontWeight.SemiBold, lineHeight = 27.sp),
        color = colors.cocoaInk,
      )
      Text(
        subtitle,
        style = PeldetiaTypography.chatStatus.copy(fontSize = 13.sp, lineHeight = 18.sp),
        color = colors.taupe,
        modifier = Modifier.padding(top = 4.dp),
      )
    }
  }
}

/** A shell tile: icon disc, title, and a soft colored-dot status line. */
@Composable
fun HomeStatusTile(
  icon: ImageVector,
  title: String,
  status: String,
  confirmed: Boolean?,
  description: String,
  onClick: () -> Unit,
  modifier: Modifier = Modifier,
  sharedKey: String? = null,
) {
  val colors = PeldetiaTheme.colors
  // null (unknown) uses taupe, true uses berry and false uses colorStatusConfirmed.
  val dotColor =
    when (confirmed) {
      null -> colors.taupe
      true -> colors.berry
      else -> colors.colorStatusConfirmed
    }
  val interactionSource = remember { MutableInteractionSource() }
  // The shared-bounds modifier is applied only when a key is given; otherwise an empty Modifier is
  // chained in its place.
  val shared = if (sharedKey != null) Modifier.peldetiaSharedBounds(sharedKey, peldetiaTileShape) else Modifier
  // fillMaxHeight with a 116dp minimum lets tiles in one row stretch to a common height.
  // SpaceBetween then keeps the disc at the top and the text at the bottom.
  Column(
    modifier =
      modifier
        .fillMaxHeight()
        .heightIn(min = 116.dp)
        .peldetiaPressScale(interactionSource)
        .then(shared)
        .peldetiaElevation(2.dp, peldetiaTileShape)
        .clip(peldetiaTileShape)
        .background(colors.surface)
        .border(1.dp, colors.shellEdge, peldetiaTileShape)
        .clickable(interactionSource, LocalIndication.current, role = Role.Button, onClick = onClick)
        .semantics(mergeDescendants = true) { contentDescription = description }
        .padding(16.dp),
    verticalArrangement = Arrangement.SpaceBetween,
    horizontalAlignment = Alignment.Start,
  ) {
    PeldetiaIconDisc(icon = icon, size = 44.dp, iconSize = 20.dp)
    Column(modifier = Modifier.padding(top = 14.dp), horizontalAlignment = Alignment.Start) {
      Text(
        title,
        style = PeldetiaTypography.label.copy(fontSize = 16.sp, fontWeight = FontWeight.SemiBold, lineHeight = 21.sp),
        color = colors.cocoaInk,
      )
      Row(modifier = Modifier.padding(top = 3.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(modifier = Modifier.size(6.dp).clip(CircleShape).background(dotColor))
        // The status text matches the dot's color except in the null case, where both are taupe.
        Text(
          status,
          style = PeldetiaTypography.chatStatus.copy(fontSize = 13.sp, fontWeight = FontWeight.SemiBold, lineHeight = 17.sp),
          color = if (confirmed == null) colors.taupe else dotColor,
          modifier = Modifier.padding(start = 6.dp),
        )
      }
    }
  }
}

/** Last-chat glimpse that opens the chat room, or a calm empty hint. */
@Composable
fun HomeRecentChat(lastChat: String?, onOpen: () -> Unit, modifier: Modifier = Modifier) {
  val colors = PeldetiaTheme.colors
  val interactionSource = remember { MutableInteractionSource() }
  Row(
    modifier =
      modifier
        .fillMaxWidth()
        .peldetiaPressScale(interactionSource)
        .peldetiaSharedBounds(PeldetiaShared.RECENT_CHAT, peldetiaTileShape)
        .peldetiaElevation(2.dp, peldetiaTileShape)
        .clip(peldetiaTileShape)
        .background(colors.surface)
        .border(1.dp, colors.shellEdge, peldetiaTileShape)
        .clickable(interactionSource, LocalIndication.current, role = Role.Button, onClick = onOpen)
        .semantics(mergeDescendants = true) {
          // Trailing periods, question marks and exclamation marks are trimmed so the added period
          // doesn't double up. For example, "How are you?!" is read as "Last chat: How are you.
          // Open it."
          contentDescription =
            if (lastChat != null) "Last chat: ${lastChat.trimEnd('.', '?', '!')}. Open it." else "No chats yet. Start one."
        }
        .padding(horizontal = 16.dp, vertical = 14.dp),
    horizontalArrangement = Arrangement.Start,
    verticalAlignment = Alignment.CenterVertically,
  ) {
    PeldetiaIconDisc(icon = PeldetiaLineIcons.chat, size = 44.dp, iconSize = 20.dp)
    // weight(1f) takes the leftover width, which pins the chevron to the end and lets a long quote
    // end in an ellipsis.
    Column(Modifier.weight(1f).padding(start = 14.dp, end = 8.dp), horizontalAlignment = Alignment.Start) {
      // The last chat is wrapped in curly quotes on screen; the spoken description above omits
      // them.
      Text(
        if (lastChat != null) "\u201C$lastChat\u201D" else "No chats yet",
        style = PeldetiaTypography.label.copy(fontSize = 15.sp, fontWeight = FontWeight.SemiBold, lineHeight = 20.sp),
        color = colors.cocoaInk,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
      )
      Text(
        if (lastChat != null) "Continue where you left off" else "Say hi to Peldetia",
        style = PeldetiaTypography.chatStatus.copy(fontSize = 13.sp, lineHeight = 17.sp),
        color = colors.taupe,
        modifier = Modifier.padding(top = 2.dp),
      )
    }
    // The chevron has no description because the merged row's contentDescription already announces
    // the action.
    Icon(PeldetiaLineIcons.chevron, contentDescription = null, modifier = Modifier.size(18.dp), tint = colors.taupe)
  }
}
