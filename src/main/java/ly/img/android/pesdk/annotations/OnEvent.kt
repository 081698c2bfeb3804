package ly.img.android.pesdk.annotations

/**
 * Marks a method that the StateHandler calls, through the class's event accessor, when one of the
 * named events is dispatched. [doInitCall] also calls it once when the object is bound;
 * [triggerDelay] calls it that many milliseconds later, off the dispatching thread.
 */
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class OnEvent(vararg val value: String, val doInitCall: Boolean = true, val triggerDelay: Int = 0)
