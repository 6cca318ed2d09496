/*
 * Tests Datastore.transact. The block's value is returned after commit, and a throw rolls the
 * writes back before it is rethrown. A conflict at commit reruns the block up to maxRetry times,
 * and the last conflict is rethrown. maxRetry 0 is refused.
 */
package jp.gr.java_conf.ogatatsu.gae.datastore

import java.util.ConcurrentModificationException
import org.junit.Test
import org.junit.Assert._
import com.google.appengine.api.datastore.{ DatastoreServiceFactory, Transaction }

class TransactionTest extends LocalDatastore {

  @Test def commitsTheBlock(): Unit = {
    val book = Book.create(("Emma", 474), Some("emma"))
    assertEquals("done", Datastore.transact { Datastore.put(book); "done" })
    assertEquals(Some(book), Book.getByKeyName("emma"))
  }

  @Test def rollsBackOnAThrow(): Unit = {
    val book = Book.create(("Emma", 474), Some("emma"))
    try {
      Datastore.transact(3) { Datastore.put(book); sys.error("stop") }
      fail("the throw was swallowed")
    } catch {
      case e: RuntimeException => assertEquals("stop", e.getMessage)
    }
    assertEquals(None, Book.getByKeyName("emma"))
  }

  /**
   * Each attempt reads the book in the transaction; the first `outsideWrites` attempts then see it
   * changed outside, so their commit fails.
   */
  def addPages(maxRetry: Int, outsideWrites: Int): (Int, Int) = {
    val book = Book.create(("Emma", 1), Some("emma"))
    Datastore.put(book)
    var attempts = 0
    val pages = Datastore.transact(maxRetry) {
      attempts += 1
      val read = Book.getByKeyName("emma").get
      // This write uses a null transaction, so it changes the stored book after the transaction
      // read it and makes that commit fail.
      if (attempts <= outsideWrites) DatastoreServiceFactory.getDatastoreService.put(null: Transaction, book.change(Book.pages)(_ + 100).low)
      Datastore.put(read.change(Book.pages)(_ + 1))
      read.get(Book.pages)
    }
    (attempts, pages)
  }

  @Test def retriesAfterAConflictAtCommit(): Unit = {
    // Attempt 1 reads 1; the outside write stores 101, so the commit fails. Attempt 2 reads 101
    // and puts 102. change alters read in place, so the block returns 102.
    assertEquals((2, 102), addPages(3, 1))
    assertEquals(Some(("Emma", 102)), Book.getByKeyName("emma").map(_.get(Book.*)))
    try {
      // Two conflicts use up both attempts, so the second is rethrown.
      addPages(2, 2)
      fail("the last conflict was not rethrown")
    } catch {
      case e: ConcurrentModificationException =>
    }
    try {
      Datastore.transact(0) { "never" }
      fail("maxRetry 0 was taken")
    } catch {
      case e: IllegalArgumentException =>
    }
  }
}
