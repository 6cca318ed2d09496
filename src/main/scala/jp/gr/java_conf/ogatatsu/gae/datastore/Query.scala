/*
 * Wraps a low-level App Engine datastore query as a Scala Iterable whose elements are built by
 * create from each fetched entity. Paging and cursor settings live in mutable fields set by
 * withCursor and fetchOption, which return this so calls can be chained. Every read rebuilds
 * FetchOptions from those fields and runs the query again through the DatastoreService helpers.
 * iterator streams results and exposes a cursor, isEmpty, head and headOption fetch one entity,
 * size counts, and the to* conversions load the full result list.
 */
package jp.gr.java_conf.ogatatsu.gae.datastore

import com.google.appengine.api.datastore
import DatastoreService._
import scala.collection.JavaConverters._

trait Query[T] extends Iterable[T] {

  /**
   * 低レイヤーのクエリ
   */
  protected val llQuery: datastore.Query

  /**
   * 低レイヤーでのエンティティ変換
   */
  protected def create(low: datastore.Entity): T

  /**
   * Joins the current transaction only for ancestor queries; any other query gets null and runs
   * outside a transaction.
   */
  private def txn = if (llQuery.getAncestor() == null) null else getCurrentTransaction(null)

  def iterator = {
    val opt = buildFetchOptions
    // Fetches one entity past the limit so isLast can tell whether more exist; with limit 10 it
    // asks for 11, yields 10, and isLast is false when an eleventh entity exists.
    limit.foreach(limit => opt.limit(limit + 1)) // Check hasNext.
    val iter = prepareAndAsQueryResultIterator(txn, llQuery, opt)

    // Interface of java.util.Iterator doesn't have take method... Why?
    val takedIter = limit match {
      case Some(n) => iter.asScala.take(n)
      case None => iter.asScala
    }

    new QueryResultIterator[T] {
      // Asks the underlying iterator, not the limited one, so the answer reflects only the
      // entities consumed so far.
      def isLast = !iter.hasNext()
      def cursor = {
        val cursor = iter.getCursor
        // The datastore gives no cursor for queries it cannot resume, so this reports the query
        // instead of returning null.
        if (cursor == null) throw new UnsupportedOperationException("This query cannot be used cursor. (%s)".format(llQuery))
        cursor.toWebSafeString
      }
      def hasNext = takedIter.hasNext
      def next = create(takedIter.next)
    }
  }

  /**
   * None leaves the FetchOptions default in place for that setting.
   */
  private var offset: Option[Int] = None
  private var limit: Option[Int] = None
  private var prefetchSize: Option[Int] = None
  private var chunkSize: Option[Int] = None
  private var startCursor: Option[datastore.Cursor] = None
  private var endCursor: Option[datastore.Cursor] = None

  private def buildFetchOptions() = {
    val opt = datastore.FetchOptions.Builder.withDefaults
    offset.foreach(opt.offset(_))
    limit.foreach(opt.limit(_))
    prefetchSize.foreach(opt.prefetchSize(_))
    chunkSize.foreach(opt.chunkSize(_))
    startCursor.foreach(opt.startCursor(_))
    endCursor.foreach(opt.endCursor(_))
    opt
  }

  /**
   * [[com.google.appengine.api.datastore.Query.setAncestor]]
   */
  def setAncestor(ancestor: datastore.Key): this.type = {
    llQuery.setAncestor(ancestor)
    this
  }

  /**
   * カーソル位置指定
   *
   * @param start 開始位置 (default: this Query object has)
   * @param end 終了位置 (default: this Query object has)
   */
  def withCursor(start: Option[String] = this.startCursor.map(_.toWebSafeString),
    end: Option[String] = this.endCursor.map(_.toWebSafeString)): this.type = {
    // Cursor strings are decoded here, so a bad string fails at this call rather than during
    // iteration.
    this.startCursor = start.map(datastore.Cursor.fromWebSafeString(_))
    this.endCursor = end.map(datastore.Cursor.fromWebSafeString(_))
    this
  }

  /**
   * [[com.google.appengine.api.datastore.FetchOptions]]を設定
   */
  def fetchOption(offset: Option[Int] = this.offset,
    limit: Option[Int] = this.limit,
    prefetchSize: Option[Int] = this.prefetchSize,
    chunkSize: Option[Int] = this.chunkSize): this.type = {
    // iterator adds one to the limit, so Int.MaxValue would overflow to a negative value.
    limit.foreach(l => require(l < Int.MaxValue, "limit must be < Int.MaxValue"))
    this.offset = offset
    this.limit = limit
    this.prefetchSize = prefetchSize
    this.chunkSize = chunkSize
    this
  }

  override def toString() = "%s: %s".format(llQuery, buildFetchOptions)

  override def isEmpty = {
    val opt = buildFetchOptions
    // Only one entity is needed to decide emptiness, whatever limit was set.
    opt.limit(1)
    !prepareAndAsIterator(txn, llQuery, opt).hasNext()
  }

  override def head = {
    val opt = buildFetchOptions
    opt.limit(1)
    // With no results, next on the Java iterator throws NoSuchElementException.
    create(prepareAndAsIterator(txn, llQuery, opt).next)
  }

  override def headOption = {
    val opt = buildFetchOptions
    opt.limit(1)
    val iter = prepareAndAsIterator(txn, llQuery, opt)
    if (iter.hasNext)
      Some(create(iter.next))
    else
      None
  }

  override def size = {
    val opt = buildFetchOptions
    // Counts with the same options, so offset and limit shape the count.
    prepareAndCountEntities(txn, llQuery, opt)
  }

  override def toArray[U >: T: ClassManifest]: Array[U] = {
    val opt = buildFetchOptions
    // breakOut builds the target collection directly from the mapped results.
    prepareAndAsList(txn, llQuery, opt).asScala.map(create)(collection.breakOut)
  }

  override def toBuffer[U >: T]: collection.mutable.Buffer[U] = {
    val opt = buildFetchOptions
    prepareAndAsList(txn, llQuery, opt).asScala.map(create)(collection.breakOut)
  }

  override def toIndexedSeq: collection.immutable.IndexedSeq[T] = {
    val opt = buildFetchOptions
    prepareAndAsList(txn, llQuery, opt).asScala.map(create)(collection.breakOut)
  }

  /**
   * Materializes the whole result by way of toSeq.
   */
  override def toIterable: Iterable[T] = toSeq

  override def toList: List[T] = {
    val opt = buildFetchOptions
    prepareAndAsList(txn, llQuery, opt).asScala.map(create)(collection.breakOut)
  }

  override def toSeq: Seq[T] = {
    val opt = buildFetchOptions
    prepareAndAsList(txn, llQuery, opt).asScala.map(create)
  }

  override def toSet[U >: T]: Set[U] = {
    val opt = buildFetchOptions
    prepareAndAsList(txn, llQuery, opt).asScala.map(create)(collection.breakOut)
  }

  override def toStream = {
    val opt = buildFetchOptions
    // The list is fetched at once, but create runs as the stream is forced.
    prepareAndAsList(txn, llQuery, opt).asScala.toStream.map(create)
  }

}
