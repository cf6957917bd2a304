package audio

/** Asked between audio blocks; true stops the work. */
fun interface CancelSignal {
    fun isCancelled(): Boolean
}
