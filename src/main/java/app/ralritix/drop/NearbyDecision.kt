package app.ralritix.drop

/** The user's answer to a nearby pair prompt. */
data class NearbyDecision(val accepted: Boolean, val remember: Boolean = false)
