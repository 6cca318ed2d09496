package jp.gr.java_conf.ogatatsu
package gae.datastore

import com.google.appengine.api.datastore.Entity

protected trait OptionProperty[T] extends Property[Option[T]] {
  /**
   * A stored property reads as Some; an absent one reads as None, never as a null inside Some.
   */
  def get(low: Entity): Option[T] =
    (low.hasProperty(name), low.getProperty(name)) match {
      case (true, property: T) => Some(property)
      case (false, _) => None
    }

  /**
   * None removes the property, so a later get sees it as absent and returns None.
   */
  def set(low: Entity, value: Option[T]): Unit =
    value match {
      case Some(x) => setProperty(low, x)
      case None => low.removeProperty(name)
    }
}
