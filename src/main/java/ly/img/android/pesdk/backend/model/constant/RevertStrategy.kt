package ly.img.android.pesdk.backend.model.constant

enum class RevertStrategy {
    NONE
}
