package unnamed

import com.google.protobuf.kotlin.ProtoDslMarker

/**
 * DSL wrapper around a `ByteStringStore` builder.
 */
@ProtoDslMarker
public class ByteStringStoreDsl private constructor(
  private val _builder: unnamed.ByteStringStoreOuterClass.ByteStringStore.Builder
) {
  public companion object {
    /**
     * PublishedApi lets public inline functions call this internal factory, the only route past
     * the private constructor.
     */
    @kotlin.PublishedApi
    internal fun _create(builder: unnamed.ByteStringStoreOuterClass.ByteStringStore.Builder): unnamed.ByteStringStoreDsl = ByteStringStoreDsl(builder)
  }

  /**
   * Also reachable from public inline functions through PublishedApi.
   */
  @kotlin.PublishedApi
  internal fun _build(): unnamed.ByteStringStoreOuterClass.ByteStringStore = _builder.build()

  /**
   * Sets the stored bytes on the underlying builder.
   */
  public fun setValue(value: com.google.protobuf.ByteString) {
    _builder.setValue(value)
  }
}
