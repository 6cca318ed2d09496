package jp.gr.java_conf.ogatatsu
package gae.datastore

protected object ReferenceProperty {
  /**
   * With no verboseName or indexOption given, verboseName is name and the property is Indexed.
   */
  def apply[T <: Model](name: String, model: T): ReferenceProperty[T, Indexed] =
    new ReferenceProperty(name, name, model, Indexed)
  def apply[T <: Model](name: String, verboseName: String, model: T): ReferenceProperty[T, Indexed] =
    new ReferenceProperty(name, verboseName, model, Indexed)
  /**
   * No overload takes both verboseName and indexOption; here verboseName is name.
   */
  def apply[T <: Model, IO <: IndexOption](name: String, model: T, indexOption: IO): ReferenceProperty[T, IO] =
    new ReferenceProperty(name, name, model, indexOption)
}
