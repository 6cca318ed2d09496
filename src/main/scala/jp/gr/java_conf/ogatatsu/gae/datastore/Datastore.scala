/*
 * Wraps datastore get, put, delete and kindless queries so that each call passes
 * DatastoreService.getCurrentTransaction(null) as its transaction. Single-item calls funnel into
 * the batch methods, and transact runs a by-name block in a fresh transaction on each attempt.
 */
package jp.gr.java_conf.ogatatsu.gae.datastore

import scala.collection.JavaConverters._
import com.google.appengine.api.datastore.{DatastoreService => _, Query => _, _}

object Datastore {

  /**
   * A missing key raises EntityNotFoundException, which becomes None instead of an error.
   */
  def get(key: Key): Option[Entity] = {
    try {
      val txn = DatastoreService.getCurrentTransaction(null)
      val low = DatastoreService.get(txn, key)
      Some(low)
    } catch {
      case e: EntityNotFoundException => None
    }
  }

  def getAll(keys: TraversableOnce[Key]): Map[Key, Entity] = {
    val txn = DatastoreService.getCurrentTransaction(null)
    DatastoreService.get(txn, keys.toIterable.asJava).asScala.toMap
  }

  /**
   * The leading parameter forces at least one entity, which is prepended to the rest into one
   * batch.
   */
  def put(entity: Model#Entity, entities: Model#Entity*): Unit = {
    putAll(entity +: entities)
  }

  def putAll(entities: TraversableOnce[Model#Entity]): Unit = {
    val txn = DatastoreService.getCurrentTransaction(null)
    DatastoreService.put(txn, entities.toIterable.map(e => e.low).asJava)
  }

  def delete(key: Key, keys: Key*): Unit = {
    deleteAll(key +: keys)
  }

  def deleteAll(keys: TraversableOnce[Key]): Unit = {
    val txn = DatastoreService.getCurrentTransaction(null)
    DatastoreService.delete(txn, keys.toIterable.asJava)
  }

  // Runs the block in a new transaction, retrying when the commit fails with a
  // ConcurrentModificationException; the last such exception is rethrown.
  def transact[T](maxRetry: Int)(block: => T): T = {
    require(maxRetry >= 1, "maxRetry must be >= 1.")
    var lastException: java.util.ConcurrentModificationException = null
    (1 to maxRetry).foreach(_ => {
      val txn = DatastoreService.beginTransaction()
      try {
        val result = block
        txn.commit()
        return result
      } catch {
        // Only a concurrency failure that left the transaction inactive is retried; other
        // exceptions propagate after the rollback.
        case e: java.util.ConcurrentModificationException if !txn.isActive =>
          lastException = e
      } finally {
        if (txn.isActive) txn.rollback()
      }
    })
    // Reached only when every attempt was caught above, so lastException is set.
    throw lastException
  }

  def transact[T](block: => T): T = {
    transact(1)(block)
  }

  def all: Query[Entity] = {
    new Query[Entity]() {
      val llQuery = new com.google.appengine.api.datastore.Query
      def create(low: Entity) = low
    }
  }

  def allKeys: Query[Key] = {
    new Query[Key]() {
      val llQuery = new com.google.appengine.api.datastore.Query().setKeysOnly()
      def create(low: Entity) = low.getKey
    }
  }

}
