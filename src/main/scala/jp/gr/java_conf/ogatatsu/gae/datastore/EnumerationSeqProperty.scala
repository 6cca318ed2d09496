package jp.gr.java_conf.ogatatsu.gae.datastore

/**
 * Every overload uses the name as verboseName when none is given, and Indexed when no index option
 * is given.
 */
protected object EnumerationSeqProperty {

  def apply[T <: Enumeration](name: String, enum: T): EnumerationSeqProperty[T, Indexed] = {
    new EnumerationSeqProperty[T, Indexed](name, name, enum, Indexed)
  }

  def apply[T <: Enumeration](name: String, verboseName: String, enum: T): EnumerationSeqProperty[T, Indexed] = {
    new EnumerationSeqProperty[T, Indexed](name, verboseName, enum, Indexed)
  }

  def apply[T <: Enumeration, IO <: IndexOption](name: String, enum: T, indexOption: IO): EnumerationSeqProperty[T, IO] = {
    new EnumerationSeqProperty(name, name, enum, indexOption)
  }
}
