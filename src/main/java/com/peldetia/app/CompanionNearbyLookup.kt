/*
 * Adapts the nearby-places lookup to a suspending function type, passing the requested kind
 * straight through and returning its card unchanged.
 */
package com.peldetia.app

import com.peldetia.core.ai.NearbyKind
import com.peldetia.core.ai.NearbyPlacesCard

/** Looks up nearby places of the kind the companion was asked about. */
internal class CompanionNearbyLookup(private val lookup: NearbyPlacesLookup) : suspend (NearbyKind) -> NearbyPlacesCard {
    override suspend operator fun invoke(kind: NearbyKind): NearbyPlacesCard = lookup.lookUp(kind)
}
