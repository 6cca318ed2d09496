package jp.gr.java_conf.ogatatsu
package gae.datastore

protected object ReferenceSeqProperty {
  /**
   * verboseName defaults to name and indexing to Indexed unless given explicitly.
   */
  def apply[T <: Model](name: String, model: T): ReferenceSeqProperty[T, Indexed] =
    new ReferenceSeqProperty(name, name, model, Indexed)
  def apply[T <: Model](name: String, verboseName: String, model: T): ReferenceSeqProperty[T, Indexed] =
    new ReferenceSeqProperty(name, verboseName, model, Indexed)
  /**
   * Supplying indexOption forces verboseName to equal name.
   */
  def apply[T <: Model, IO <: IndexOption](name: String, model: T, indexOption: IO): ReferenceSeqProperty[T, IO] =
    new ReferenceSeqProperty(name, name, model, indexOption)
}
