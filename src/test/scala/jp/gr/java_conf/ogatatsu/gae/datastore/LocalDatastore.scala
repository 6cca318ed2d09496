package jp.gr.java_conf.ogatatsu.gae.datastore

import org.junit.{ After, Before }
import com.google.appengine.tools.development.testing.{ LocalDatastoreServiceTestConfig, LocalServiceTestHelper }

/**
 * Starts a fresh in-memory local datastore around each test.
 */
abstract class LocalDatastore {
  val helper = new LocalServiceTestHelper(new LocalDatastoreServiceTestConfig)

  @Before def setUp(): Unit = helper.setUp()

  @After def tearDown(): Unit = helper.tearDown()
}
