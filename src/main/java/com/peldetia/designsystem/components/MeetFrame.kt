/*
 * One frame of the meet-screen mascot as MeetPerformance computes it: the life pose with its mouth,
 * how far the beat lifts her, and the two scale factors of the beat's squash.
 */
package com.peldetia.designsystem.components

/** The pose plus the beat: [liftDp] raises the figure, [scaleX]/[scaleY] squash it about its base. */
data class MeetFrame(
    val pose: PeldetiaLifePose,
    val liftDp: Float,
    val scaleX: Float,
    val scaleY: Float,
) {
    companion object {
        /** Before the first frame: the still pose, no lift, unit scale. */
        val Rest = MeetFrame(PeldetiaLifePose.Still, 0f, 1f, 1f)
    }
}
