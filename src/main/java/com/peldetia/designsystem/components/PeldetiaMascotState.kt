/*
 * Four fixed mascot expressions; ordinals follow declaration order, so reordering changes them.
 */
package com.peldetia.designsystem.components

/** An expression state of the mascot. */
enum class PeldetiaMascotState {
  Neutral,
  Wink,
  Thinking,
  Talking,
}
