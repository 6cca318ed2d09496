package jp.gr.java_conf.ogatatsu.gae.datastore

import com.google.appengine.tools.development.testing.{ LocalDatastoreServiceTestConfig, LocalServiceTestHelper }

/**
 * The README's example: a small model stored in, loaded from and queried on the local datastore
 * of appengine-testing, which stands in for App Engine's datastore here.
 */
object Example {

  object Book extends Model {
    val title = StringProperty("title")
    val author = StringProperty("author", "Author")
    val pages = IntProperty("pages")
    type ColumnTypes = (String, String, Int)
    val * = title ~ author ~ pages
  }

  def main(args: Array[String]): Unit = {
    val helper = new LocalServiceTestHelper(new LocalDatastoreServiceTestConfig)
    helper.setUp()
    try {
      val books = Seq(
        Book.create(("Emma", "Austen", 474), Some("emma")),
        Book.create(("Persuasion", "Austen", 249), Some("persuasion")),
        Book.create(("Dracula", "Stoker", 418), Some("dracula")))
      Datastore.putAll(books)
      println("stored: " + books.map(_.get(Book.*)).mkString(", "))

      val emma = Book.getByKeyName("emma").get
      println("loaded: " + emma.keyName.get + " -> " + emma.getAsMap(Book.*))

      val query = Book.all.addFilter(Book.author == "Austen").addSort(Book.pages.asc)
      println("Austen by pages: " + query.toList.map(_.get(Book.title ~ Book.pages)).mkString(", "))
    } finally {
      helper.tearDown()
    }
  }
}
