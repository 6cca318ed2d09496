/*
 * Checks that Book.get retries a datastore timeout and rethrows it once five attempts have failed.
 * TimingOut wraps the delegate that the local datastore setup installed. It counts Get calls in
 * gets and throws a timeout for the first failures of them. timingOut installs it through
 * ApiProxy, so every later datastore call in the test passes through it.
 */
package jp.gr.java_conf.ogatatsu.gae.datastore

import java.util.concurrent.Future
import org.junit.Test
import org.junit.Assert._
import com.google.apphosting.api.ApiProxy
import com.google.apphosting.api.ApiProxy.{ ApiConfig, Delegate, Environment, LogRecord }
import com.google.appengine.api.datastore.DatastoreTimeoutException

/**
 * Hands every call on to the local datastore, but times out the first `failures` Get calls.
 */
class TimingOut(underlying: Delegate[Environment], var failures: Int) extends Delegate[Environment] {
  var gets = 0
  /**
   * Only Get calls are counted. With failures at 4, Gets 1 to 4 throw and the fifth reaches the
   * local datastore.
   */
  private def timeout(method: String): Unit = if (method == "Get") {
    gets += 1
    if (gets <= failures) throw new DatastoreTimeoutException("timed out")
  }
  def makeSyncCall(env: Environment, pkg: String, method: String, req: Array[Byte]): Array[Byte] = {
    timeout(method)
    underlying.makeSyncCall(env, pkg, method, req)
  }
  def makeAsyncCall(env: Environment, pkg: String, method: String, req: Array[Byte], config: ApiConfig): Future[Array[Byte]] = {
    timeout(method)
    underlying.makeAsyncCall(env, pkg, method, req, config)
  }
  def log(env: Environment, record: LogRecord): Unit = underlying.log(env, record)
  def flushLogs(env: Environment): Unit = underlying.flushLogs(env)
  def getRequestThreads(env: Environment) = underlying.getRequestThreads(env)
}

class DatastoreServiceTest extends LocalDatastore {

  def timingOut(failures: Int): TimingOut = {
    val delegate = new TimingOut(ApiProxy.getDelegate.asInstanceOf[Delegate[Environment]], failures)
    ApiProxy.setDelegate(delegate)
    delegate
  }

  @Test def retriesATimeoutThenRethrowsAfterTheLastAttempt(): Unit = {
    val book = Book.create(("Emma", 474))
    Datastore.put(book)
    val delegate = timingOut(4)
    assertEquals(Some(book), Book.get(book.key))
    // Four timeouts and then a success make five Get calls in all.
    assertEquals(5, delegate.gets)

    // The counter is reset and failures raised to 5, so every attempt times out. The fifth timeout
    // must escape with exactly five Gets made and no sixth.
    delegate.gets = 0
    delegate.failures = 5
    try {
      Book.get(book.key)
      fail("the fifth timeout was not rethrown")
    } catch {
      case e: DatastoreTimeoutException => assertEquals(5, delegate.gets)
    }
  }
}
