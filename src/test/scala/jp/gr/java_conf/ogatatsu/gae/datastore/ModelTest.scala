package jp.gr.java_conf.ogatatsu.gae.datastore

import org.junit.Test
import org.junit.Assert._

object Book extends Model {
  val title = StringProperty("title")
  val pages = IntProperty("pages", "Pages")
  type ColumnTypes = (String, Int)
  val * = title ~ pages
}

class ModelTest extends LocalDatastore {

  @Test def storesAndLoadsAnEntity(): Unit = {
    val book = Book.create(("Emma", 474))
    Datastore.put(book)
    val loaded = Book.get(book.key).get
    assertEquals(("Emma", 474), loaded.get(Book.*))
    assertEquals(book, loaded)
  }
}
