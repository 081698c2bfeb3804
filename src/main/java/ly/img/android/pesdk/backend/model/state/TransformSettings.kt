/*
 * Holds the crop's aspect configuration, which EditorShowState turns into the crop region.
 */
package ly.img.android.pesdk.backend.model.state

class TransformSettings {
  /** A crop of a fixed size in pixels, or none (0 x 0). */
  class AspectConfig(val cropWidth: Int = 0, val cropHeight: Int = 0) {
    val isHasFixedSize get() = cropWidth > 0 && cropHeight > 0
  }

  var aspectConfig = AspectConfig()
}
