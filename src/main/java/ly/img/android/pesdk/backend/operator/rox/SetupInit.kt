package ly.img.android.pesdk.backend.operator.rox

/** A property of an operation that is made on first use, inside the GL setup. */
class SetupInit<T>(create: () -> T) : Lazy<T> by lazy(create)
