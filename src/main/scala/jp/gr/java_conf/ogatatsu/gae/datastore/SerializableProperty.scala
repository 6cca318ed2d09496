package jp.gr.java_conf.ogatatsu
package gae.datastore

protected object SerializableProperty {
  /**
   * verboseName is the same as name.
   */
  def apply[T](name: String) = new SerializableProperty[T](name, name)
}
