/*
 * Rx error consumer that prints each received throwable's stack trace.
 */
package workout.fitness.health.fragments

object ErrorLogger : io.reactivex.functions.Consumer<Throwable> {

    override fun accept(throwable: Throwable) {
        this.logError(throwable)
    }

    private fun logError(e: Throwable) {
        e.printStackTrace()
    }
}
