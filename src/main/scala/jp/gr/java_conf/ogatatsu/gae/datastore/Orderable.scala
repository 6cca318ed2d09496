package jp.gr.java_conf.ogatatsu
package gae.datastore

import scala.collection.JavaConverters._
import com.google.appengine.api.datastore.Query, Query.{ FilterOperator => Op }

protected trait Orderable[T, IO <: IndexOption] { this: Property[_] =>
  /**
   * Each filter demands evidence that IO is Indexed, so filtering an unindexed property fails at
   * compile time.
   */
  def ==(x: T)(implicit f: IO <:< Indexed) = new FilterPredicates((name, Op.EQUAL, convert(x)))
  def !=(x: T)(implicit f: IO <:< Indexed) = new FilterPredicates((name, Op.NOT_EQUAL, convert(x)))
  def <(x: T)(implicit f: IO <:< Indexed) = new FilterPredicates((name, Op.LESS_THAN, convert(x)))
  def <=(x: T)(implicit f: IO <:< Indexed) = new FilterPredicates((name, Op.LESS_THAN_OR_EQUAL, convert(x)))
  def >(x: T)(implicit f: IO <:< Indexed) = new FilterPredicates((name, Op.GREATER_THAN, convert(x)))
  def >=(x: T)(implicit f: IO <:< Indexed) = new FilterPredicates((name, Op.GREATER_THAN_OR_EQUAL, convert(x)))
  /**
   * Every element goes through convert before the list is handed to the datastore as a Java list.
   */
  def in(xs: TraversableOnce[T])(implicit f: IO <:< Indexed) = new FilterPredicates((name, Op.IN, xs.toIterable.map(convert(_)).asJava))

  /**
   * Hook for turning a value into the form it is stored in; the default passes it through.
   */
  protected def convert(x: T): Any = x
}
