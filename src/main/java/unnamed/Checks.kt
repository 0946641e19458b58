package unnamed

/** Fails the way Kotlin does on reading a lateinit property before it is set. */
object Checks {
    @JvmStatic
    fun fail(name: String): Nothing =
        throw UninitializedPropertyAccessException("lateinit property $name has not been initialized")
}
