/*
 * Tests how a Model builds entities, forms keys and stores and loads them on the local datastore,
 * with Book and Shelf as sample models. Each test creates entities with create and may store them
 * through Datastore. It then reads them back through the model's typed calls or through
 * Datastore's calls, which return raw entities.
 */
package jp.gr.java_conf.ogatatsu.gae.datastore

import org.junit.Test
import org.junit.Assert._
import com.google.appengine.api.NamespaceManager
import com.google.appengine.api.datastore.KeyFactory

object Book extends Model {
  val title = StringProperty("title")
  /**
   * The second argument is the stored name, so getAsMap reports this property as "Pages".
   */
  val pages = IntProperty("pages", "Pages")
  type ColumnTypes = (String, Int)
  val * = title ~ pages
}

object Shelf extends Model {
  val label = StringProperty("label")
  type ColumnTypes = (String, Int)
  /**
   * A property may be built inline in * with no val of its own.
   */
  val * = label ~ IntProperty("size")
}

class ModelTest extends LocalDatastore {

  @Test def storesAndLoadsAnEntity(): Unit = {
    val book = Book.create(("Emma", 474))
    Datastore.put(book)
    val loaded = Book.get(book.key).get
    assertEquals(("Emma", 474), loaded.get(Book.*))
    assertEquals(book, loaded)
  }

  /**
   * The kind is taken from the object's name. Two properties with the same stored name fail at
   * construction with a RuntimeException that quotes the name.
   */
  @Test def kindIsTheObjectNameAndAPropertyNameIsTakenOnce(): Unit = {
    assertEquals("Book", Book.kind)
    assertEquals("Book", Book.create(("Emma", 1)).low.getKind)
    try {
      new Model {
        val first = StringProperty("same")
        val second = IntProperty("same")
        type ColumnTypes = (String, Int)
        val * = first ~ second
      }
      fail("a second property of the same name was accepted")
    } catch {
      case e: RuntimeException => assertTrue(e.getMessage.contains("'same'"))
    }
  }

  @Test def buildsAndReadsAnEntity(): Unit = {
    val book = Book.create(("Emma", 474))
    assertEquals(Map("title" -> "Emma", "Pages" -> 474), book.getAsMap(Book.*))
    assertEquals(Map("Pages" -> 474), book.getAsMap(Book.pages))
    // set and change return the entity, so they chain. change applies the function to the current
    // value: 474 + 1 = 475.
    book.set(Book.title, "Persuasion").change(Book.pages)(_ + 1)
    assertEquals(("Persuasion", 475), book.get(Book.*))
    // The two entities differ even though their values match, because each unnamed create gets its
    // own key.
    assertNotEquals(book, Book.create(("Persuasion", 475)))
    try {
      book.set(Book.key, KeyFactory.createKey("Book", 1L))
      fail("the key property took a set")
    } catch {
      // The key property refuses a set, and the entity keeps its Book key afterwards.
      case e: RuntimeException => assertEquals(Book.kind, book.key.getKind)
    }
  }

  @Test def keysFollowNameAndParent(): Unit = {
    val shelf = Shelf.create(("top", 3), Some("top"))
    // A key name gives Right(name) and no id. Without a name the key carries a numeric id, shown
    // as Left(id).
    assertEquals(Right("top"), shelf.idOrName)
    assertEquals(None, shelf.id)
    val child = Book.create(("Emma", 474), None, Some(shelf.key))
    assertEquals(Some(shelf.key), child.parentKey)
    assertEquals(shelf.key, child.key.getParent)
    assertEquals(Left(child.id.get), child.idOrName)
    val named = Book.create(("Emma", 474), Some("emma"), Some(shelf.key))
    assertEquals(KeyFactory.createKey(shelf.key, "Book", "emma"), named.key)
    // Ids are allocated at create time: three creates give three distinct positive ids with no
    // parent.
    val ids = Seq.fill(3)(Book.create(("x", 1)).key)
    assertEquals(3, ids.distinct.size)
    assertTrue(ids.forall(k => k.getParent == null && k.getId > 0))
    // The namespace comes from NamespaceManager at create time. It is set back to empty so later
    // code runs in the default namespace.
    NamespaceManager.set("tenant")
    assertEquals("tenant", Book.create(("x", 1)).namespace)
    NamespaceManager.set("")
    assertEquals("", Book.create(("x", 1)).namespace)
  }

  @Test def storesLoadsAndDeletes(): Unit = {
    val emma = Book.create(("Emma", 474), Some("emma"))
    val dracula = Book.create(("Dracula", 418))
    val shelf = Shelf.create(("top", 3), Some("top"))
    val inShelf = Book.create(("Mansfield Park", 507), Some("mp"), Some(shelf.key))
    Datastore.put(emma, dracula)
    Datastore.putAll(Seq(shelf, inShelf))
    assertEquals(Some(emma), Book.getByKeyName("emma"))
    assertEquals(Some(dracula), Book.getById(dracula.id.get))
    assertEquals(Some(inShelf), Book.getByKeyName("mp", Some(shelf.key)))
    // The parent is part of the key, so the name "mp" without its parent finds nothing.
    assertEquals(None, Book.getByKeyName("mp"))
    val missing = KeyFactory.createKey("Book", "missing")
    // getAll accepts an Iterator and leaves missing keys out of the map.
    assertEquals(Map(emma.key -> emma, dracula.key -> dracula), Book.getAll(Iterator(emma.key, missing, dracula.key)))
    val noShelf = KeyFactory.createKey("Shelf", "none")
    // A key of another kind raises IllegalArgumentException instead of giving None.
    try {
      Book.get(noShelf)
      fail("Book.get took a Shelf key")
    } catch {
      case e: IllegalArgumentException =>
    }
    try {
      Book.getAll(Seq(emma.key, noShelf))
      fail("Book.getAll took a Shelf key")
    } catch {
      case e: IllegalArgumentException =>
    }

    assertEquals(Some(shelf.low), Datastore.get(shelf.key))
    assertEquals(Set(emma.key, shelf.key), Datastore.getAll(Seq(emma.key, missing, shelf.key)).keySet)
    Datastore.delete(emma.key)
    Datastore.deleteAll(Seq(dracula.key, shelf.key))
    assertEquals(None, Book.get(emma.key))
    assertEquals(None, Datastore.get(shelf.key))
    // Deleting the parent shelf leaves its child book stored.
    assertEquals(Map(inShelf.key -> inShelf.low), Datastore.getAll(Seq(emma.key, dracula.key, inShelf.key)))
  }

  /**
   * The value is evaluated only when an insert happens. A new entity comes back as Right and an
   * existing one as Left.
   */
  @Test def getOrInsertInsertsOnce(): Unit = {
    var evaluated = 0
    def value = { evaluated += 1; ("Emma", 474) }
    val inserted = Book.getOrInsert(("emma", None), value)
    assertTrue(inserted.isRight)
    assertEquals(Some(inserted.right.get), Book.getByKeyName("emma"))
    val found = Book.getOrInsert(("emma", None), value)
    assertEquals(Left(inserted.right.get), found)
    assertEquals(1, evaluated)
  }
}
