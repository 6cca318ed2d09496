package jp.gr.java_conf.ogatatsu
package gae.datastore

import scala.collection.JavaConverters._
import com.google.appengine.api.datastore.Entity

protected trait SeqProperty[T] extends Property[Seq[T]] {
  def get(low: Entity): Seq[T] =
    (low.hasProperty(name), low.getProperty(name)) match {
      case (true, property: java.util.List[T]) => property.asScala
      // A missing property reads as an empty Seq.
      case (false, _) => Seq.empty
    }

  def set(low: Entity, value: Seq[T]): Unit =
    value match {
      // An empty Seq is removed, not stored, so it reads back as Seq.empty.
      case Seq() => low.removeProperty(name)
      case _ => setProperty(low, value.asJava)
    }
}
