package workout.fitness.health.database.entities

/**
 * The billing state handed to the screens: the subscription bought, if any.
 */
data class PurchaseState(val productId: String?, val purchased: Boolean)
