package jp.gr.java_conf.ogatatsu.gae.datastore

import com.google.appengine.api.datastore.Entity

/**
 * 特に加工せずEntityにset or getする[[Property]]の基本trait。
 * @tparam T Propertyの実際の型と、Entity#setPropertyに指定する型が同じ場合。
 */
protected trait BasicProperty[T] extends Property[T] {

  /**
   * The cast is unchecked because T is erased, so a wrong stored type fails only where the caller
   * uses it.
   */
  def get(low: Entity) = low.getProperty(name).asInstanceOf[T]

  def set(low: Entity, value: T) = setProperty(low, value)

}
