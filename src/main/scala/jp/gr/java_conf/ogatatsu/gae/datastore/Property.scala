package jp.gr.java_conf.ogatatsu
package gae.datastore

import com.google.appengine.api.datastore.Entity

protected trait Property[T] extends ColumnBuilder[T] {
  val name: String
  val verboseName: String
  val indexOption: IndexOption

  // property names must be unique within a model
  if (propertyNames.contains(name)) error("The property of the name '%s' has already been defined.".format(name))
  // Registered when the property is constructed, so a second property with the same name fails at
  // that point.
  propertyNames += name

  def get(low: Entity): T
  def set(low: Entity, value: T): Unit

  /**
   * Keyed by verboseName, not by the datastore name.
   */
  private[datastore] def getAsMap(low: Entity): Map[String, Any] = Map(verboseName -> get(low))

  def ~[OT](prop: Property[OT]) = new ColumnBuilder2((this, prop))

  /**
   * indexOption picks which setter is used, so one value type can be written indexed or unindexed.
   */
  protected def setProperty(low: Entity, value: Any): Unit =
    indexOption match {
      case Indexed => low.setProperty(name, value)
      case Unindexed => low.setUnindexedProperty(name, value)
    }
}
