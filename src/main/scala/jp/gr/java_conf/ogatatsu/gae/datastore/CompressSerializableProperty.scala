package jp.gr.java_conf.ogatatsu.gae.datastore

// 圧縮レベルを省略した場合は6を使う
protected object CompressSerializableProperty {

  /**
   * With only a name given, both name and verboseName get that value.
   */
  def apply[T](name: String): CompressSerializableProperty[T] = new CompressSerializableProperty[T](name, name, 6)

  def apply[T](name: String, verboseName: String): CompressSerializableProperty[T] = new CompressSerializableProperty[T](name, verboseName, 6)

  /**
   * An Int second argument picks this overload over the String verboseName one.
   */
  def apply[T](name: String, compressionLevel: Int): CompressSerializableProperty[T] = new CompressSerializableProperty[T](name, name, compressionLevel)

}
