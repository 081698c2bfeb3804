/*
 * Keeps every delegated setting in one map keyed by property name, so parcelling and cloning only
 * copy that map. Subclasses declare settings with value(...), and a read returns the default until
 * that key is written.
 */
package ly.img.android.pesdk.backend.model.state

import android.os.Parcel
import android.os.Parcelable
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.constant.VideoExportFormat

/**
 * Base of the save settings. Every [value] property lives in one map, which the parcel and
 * [clone] carry.
 */
abstract class SaveSettings(parcel: Parcel?) : Parcelable, Cloneable {
  /**
   * This must stay declared before the init block, because Kotlin runs initializers in order and
   * init fills this map.
   */
  private var values = HashMap<String, Any?>()

  /** The [VideoExportFormat.exportFormat] of the export. */
  var exportFormat: String by value(VideoExportFormat.entries.first().exportFormat, RevertStrategy.NONE)

  init {
    @Suppress("DEPRECATION", "UNCHECKED_CAST")
    parcel?.readHashMap(javaClass.classLoader)?.let { values.putAll(it as Map<String, Any?>) }
  }

  /**
   * A property kept in the settings' map under its own name, [default] until it is set. It reads
   * the map of thisRef, as a clone shares the delegates.
   */
  @Suppress("UNCHECKED_CAST", "UNUSED_PARAMETER")
  protected fun <T> value(default: T, revertStrategy: RevertStrategy) = object : ReadWriteProperty<SaveSettings, T> {
    // The check uses containsKey rather than null, so an explicitly stored null reads as null and
    // not as the default.
    override fun getValue(thisRef: SaveSettings, property: KProperty<*>): T =
      if (thisRef.values.containsKey(property.name)) thisRef.values[property.name] as T else default

    override fun setValue(thisRef: SaveSettings, property: KProperty<*>, value: T) {
      thisRef.values[property.name] = value
    }
  }

  override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeMap(values)

  override fun describeContents() = 0

  /**
   * The map is copied so that writes on the clone don't reach the original, but the stored values
   * themselves are shared.
   */
  public override fun clone(): Any = (super.clone() as SaveSettings).also { it.values = HashMap(values) }
}
