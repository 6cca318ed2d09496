package jp.gr.java_conf.ogatatsu.gae.datastore

/**
 * The iterator that Query.iterator gives.
 */
trait QueryResultIterator[T] extends Iterator[T] {

  /**
   * True when no result lies past the limit.
   */
  def isLast: Boolean

  /**
   * The web-safe cursor of the position reached, for Query.withCursor.
   */
  def cursor: String
}
