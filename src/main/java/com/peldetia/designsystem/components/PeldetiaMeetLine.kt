package com.peldetia.designsystem.components

/** One line of the intro: the text Peldetia says, an optional supporting detail, the action to hold
 * while it lands, and an optional feature callout.
 */
data class PeldetiaMeetLine(
  val text: String,
  val detail: String? = null,
  val action: PeldetiaAction = PeldetiaAction.Speaking,
  /** The callout shown for this line, or `null` for none. */
  val feature: PeldetiaMeetFeature? = null,
  val note: String? = null,
  val pill: String? = null,
  val perks: List<PeldetiaMeetPerk> = emptyList(),
  /** The words of [text] drawn in the berry gradient, or `null` for a plain line. */
  val emphasis: String? = null,
)
