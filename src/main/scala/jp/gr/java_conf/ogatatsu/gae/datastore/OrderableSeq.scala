package jp.gr.java_conf.ogatatsu
package gae.datastore

import scala.collection.JavaConverters._
import com.google.appengine.api.datastore.Query, Query.{ FilterOperator => Op }

protected trait OrderableSeq[T, IO <: IndexOption] { this: Property[_] =>
  /**
   * On a multi-valued property the datastore matches when any element meets the condition, hence
   * contains and any_ names.
   */
  def contains(x: T)(implicit f: IO <:< Indexed) = new FilterPredicates((name, Op.EQUAL, convert(x)))
  def any_<(x: T)(implicit f: IO <:< Indexed) = new FilterPredicates((name, Op.LESS_THAN, convert(x)))
  def any_<=(x: T)(implicit f: IO <:< Indexed) = new FilterPredicates((name, Op.LESS_THAN_OR_EQUAL, convert(x)))
  def any_>(x: T)(implicit f: IO <:< Indexed) = new FilterPredicates((name, Op.GREATER_THAN, convert(x)))
  def any_>=(x: T)(implicit f: IO <:< Indexed) = new FilterPredicates((name, Op.GREATER_THAN_OR_EQUAL, convert(x)))
  def anyIn(xs: TraversableOnce[T])(implicit f: IO <:< Indexed) = new FilterPredicates((name, Op.IN, xs.toIterable.map(convert(_)).asJava))

  /**
   * Override to store values in another form; filters use the same conversion.
   */
  protected def convert(x: T): Any = x
}
