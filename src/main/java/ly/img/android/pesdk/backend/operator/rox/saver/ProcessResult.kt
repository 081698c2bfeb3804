/*
 * Results of one export chunk; the export loop stops only on DONE.
 */
package ly.img.android.pesdk.backend.operator.rox.saver

enum class ProcessResult {
    PROCESSING,
    DONE,
    /** The render chain is not ready yet; ask again. */
    INIT_PHASE
}
