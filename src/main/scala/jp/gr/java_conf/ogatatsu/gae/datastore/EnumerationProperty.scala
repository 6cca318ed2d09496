package jp.gr.java_conf.ogatatsu.gae.datastore

protected object EnumerationProperty {

  /**
   * Without an index option the property is Indexed.
   */
  def apply[T <: Enumeration](name: String, enum: T): EnumerationProperty[T, Indexed] = new EnumerationProperty[T, Indexed](name, name, enum, Indexed)

  def apply[T <: Enumeration](name: String, verboseName: String, enum: T): EnumerationProperty[T, Indexed] = new EnumerationProperty[T, Indexed](name, verboseName, enum, Indexed)

  /**
   * IO keeps the given option's own type, so the result type records it.
   */
  def apply[T <: Enumeration, IO <: IndexOption](name: String, enum: T, indexOption: IO): EnumerationProperty[T, IO] = new EnumerationProperty[T, IO](name, name, enum, indexOption)

}
