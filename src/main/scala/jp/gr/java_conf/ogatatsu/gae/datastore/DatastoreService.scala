/*
 * Wraps the App Engine datastore service in a package-private singleton that retries calls failing
 * with DatastoreTimeoutException. Each public method passes its datastore call as a by-name block
 * to retry, which re-evaluates it on each attempt. Other exceptions propagate at once. The query
 * helpers prepare a query, then run it, retrying each step separately. All methods share one
 * service instance.
 */
package jp.gr.java_conf.ogatatsu.gae.datastore

import java.util
import com.google.appengine.api.datastore
import com.google.appengine.api.datastore._

private object DatastoreService {

  private val ds = DatastoreServiceFactory.getDatastoreService
  private val maxRetry = 5

  // Runs the block up to maxRetry times on datastore timeouts, doubling the wait between attempts
  private def retry[T](block: => T): T = {
    var delay = 100
    var lastException: DatastoreTimeoutException = null
    for (i <- 1 to maxRetry) {
      try {
        // A success returns from the whole method, ending the loop early.
        return block
      } catch {
        case e: DatastoreTimeoutException =>
          lastException = e
          // No sleep follows the last attempt, so five timeouts wait 100, 200, 400 and 800 ms,
          // 1500 ms in total.
          if (i < maxRetry) {
            try {
              Thread.sleep(delay)
            } catch {
              // Interruption is swallowed and the next attempt still runs.
              case _: InterruptedException =>
            }
            delay *= 2
          }
      }
    }
    // Reached only after every attempt timed out, so lastException is set.
    throw lastException
  }

  def put(txn: Transaction, entities: java.lang.Iterable[Entity]): util.List[datastore.Key] = {
    retry {
      ds.put(txn, entities)
    }
  }

  def get(txn: Transaction, key: datastore.Key): Entity = {
    retry {
      ds.get(txn, key)
    }
  }

  def get(txn: Transaction, keys: java.lang.Iterable[datastore.Key]): util.Map[datastore.Key, Entity] = {
    retry {
      ds.get(txn, keys)
    }
  }

  def delete(txn: Transaction, keys: java.lang.Iterable[datastore.Key]): Unit = {
    retry {
      ds.delete(txn, keys)
    }
  }

  def beginTransaction(): Transaction = {
    retry {
      ds.beginTransaction()
    }
  }

  def getCurrentTransaction(returnedIfNoTxn: Transaction): Transaction = {
    retry {
      ds.getCurrentTransaction(returnedIfNoTxn)
    }
  }

  def allocateIds(kind: String, num: Long): KeyRange = {
    retry {
      ds.allocateIds(kind, num)
    }
  }

  def allocateIds(parent: datastore.Key, kind: String, num: Long): KeyRange = {
    retry {
      ds.allocateIds(parent, kind, num)
    }
  }

  def prepareAndAsQueryResultIterator(txn: Transaction, query: datastore.Query, fetchOptions: FetchOptions): datastore.QueryResultIterator[Entity] = {
    // The prepared query is kept, so a timeout while fetching retries only the fetch, not
    // preparation.
    val preparedQuery = retry { ds.prepare(txn, query) }
    retry { preparedQuery.asQueryResultIterator(fetchOptions) }
  }

  def prepareAndAsIterator(txn: Transaction, query: datastore.Query, fetchOptions: FetchOptions): util.Iterator[Entity] = {
    val preparedQuery = retry { ds.prepare(txn, query) }
    retry { preparedQuery.asIterator(fetchOptions) }
  }

  def prepareAndCountEntities(txn: Transaction, query: datastore.Query, fetchOptions: FetchOptions): Int = {
    val preparedQuery = retry { ds.prepare(txn, query) }
    retry { preparedQuery.countEntities(fetchOptions) }
  }

  def prepareAndAsList(txn: Transaction, query: datastore.Query, fetchOptions: FetchOptions): util.List[Entity] = {
    val preparedQuery = retry { ds.prepare(txn, query) }
    retry { preparedQuery.asList(fetchOptions) }
  }
}
