/*
 * Tests queries built from a model's all and allKeys, and Datastore's kindless queries, over five
 * fixed Items. store puts the data. Each test then builds a query with filters, sorts, an
 * ancestor, cursors or fetch options. names reads the result names in query order, and sortedNames
 * sorts them where only membership matters.
 */
package jp.gr.java_conf.ogatatsu.gae.datastore

import org.junit.Test
import org.junit.Assert._
import com.google.appengine.api.datastore.Key

/**
 * Holds a single-valued, a multi-valued, an enumeration, a reference and a short-blob property, so
 * each kind of filter can be tried.
 */
object Item extends Model {
  val name = StringProperty("name")
  val price = IntProperty("price")
  val tags = StringSeqProperty("tags")
  val color = EnumerationProperty("color", Color)
  val ref = ReferenceProperty("ref", Book)
  val code = ShortBlobProperty("code")
  type ColumnTypes = (String, Int, Seq[String], Color.Value, Option[Book.Entity], Array[Byte])
  val * = name ~ price ~ tags ~ color ~ ref ~ code
}

class QueryTest extends LocalDatastore {

  def names(q: Iterable[Item.Entity]): List[String] = q.toList.map(_.get(Item.name))

  def sortedNames(q: Iterable[Item.Entity]): List[String] = names(q).sorted

  /** apple 10, banana 20, blueberry 30, cherry 40, date 50; the first two refer to emma. */
  def store(): Book.Entity = {
    val emma = Book.create(("Emma", 474))
    Datastore.put(emma)
    Datastore.putAll(Seq(
      Item.create(("apple", 10, Seq("red", "fruit"), Color.Red, Some(emma), Array[Byte](1))),
      Item.create(("banana", 20, Seq("yellow", "fruit"), Color.Green, Some(emma), Array[Byte](2))),
      Item.create(("blueberry", 30, Seq("blue", "berry"), Color.Blue, None, Array[Byte](3))),
      Item.create(("cherry", 40, Seq("red", "berry"), Color.Red, None, Array[Byte](4))),
      Item.create(("date", 50, Nil, Color.Green, None, Array[Byte](5)))))
    emma
  }

  @Test def filtersAndSortsAKind(): Unit = {
    store()
    // Two bounds on price joined with && make one filter. 20 ≤ price < 50 keeps banana, blueberry
    // and cherry, and the descending sort reverses them.
    val query = Item.all.addFilter(Item.price >= 20 && Item.price < 50).addSort(Item.price.desc)
    assertEquals(List("cherry", "blueberry", "banana"), names(query))
  }

  @Test def eachOperatorGivesTheMatchingEntities(): Unit = {
    val emma = store()
    import Item._
    assertEquals(List("blueberry"), sortedNames(all.addFilter(price == 30)))
    assertEquals(List("apple", "banana", "cherry", "date"), sortedNames(all.addFilter(price != 30)))
    assertEquals(List("apple", "banana"), sortedNames(all.addFilter(price < 30)))
    assertEquals(List("apple", "banana", "blueberry"), sortedNames(all.addFilter(price <= 30)))
    assertEquals(List("cherry", "date"), sortedNames(all.addFilter(price > 30)))
    assertEquals(List("blueberry", "cherry", "date"), sortedNames(all.addFilter(price >= 30)))
    // in accepts any collection, here an Iterator, and matches either price.
    assertEquals(List("apple", "date"), sortedNames(all.addFilter(price in Iterator(10, 50))))
    assertEquals(List("banana", "blueberry"), sortedNames(all.addFilter(name startsWith "b")))
    assertEquals(List("banana"), sortedNames(all.addFilter(name.startsWith("b") && color == Color.Green)))

    assertEquals(List("apple", "cherry"), sortedNames(all.addFilter(tags contains "red")))
    // On tags an item matches when any element passes. "berry" sorts below "blue!", so blueberry
    // and cherry match. date, with no tags, never matches these filters.
    assertEquals(List("blueberry", "cherry"), sortedNames(all.addFilter(tags any_< "blue!")))
    assertEquals(List("blueberry", "cherry"), sortedNames(all.addFilter(tags any_<= "blue")))
    // Only "yellow" sorts above "red", so banana alone matches.
    assertEquals(List("banana"), sortedNames(all.addFilter(tags any_> "red")))
    assertEquals(List("apple", "banana", "cherry"), sortedNames(all.addFilter(tags any_>= "red")))
    assertEquals(List("banana", "blueberry"), sortedNames(all.addFilter(tags anyIn Seq("yellow", "blue"))))
    assertEquals(List("blueberry", "cherry"), sortedNames(all.addFilter(tags anyStartsWith "be")))

    assertEquals(List("apple", "cherry"), sortedNames(all.addFilter(color == Color.Red)))
    // A reference filter compares the stored key with emma's key.
    assertEquals(List("apple", "banana"), sortedNames(all.addFilter(ref == emma)))
    // A fresh array with equal content finds blueberry, so byte values match by content.
    assertEquals(List("blueberry"), sortedNames(all.addFilter(code == Array[Byte](3))))
  }

  @Test def sortsAncestorsAndKeys(): Unit = {
    store()
    // Colors order by their stored ids in declaration order, Red, Green, Blue, and price breaks
    // ties: apple 10 and cherry 40, then banana 20 and date 50, then blueberry.
    assertEquals(List("apple", "cherry", "banana", "date", "blueberry"),
      names(Item.all.addSort(Item.color.asc, Item.price.asc)))
    assertEquals(List("date", "cherry", "blueberry", "banana", "apple"), names(Item.all.addSort(Item.name.desc)))

    val shelf = Shelf.create(("top", 3), Some("top"))
    val inShelf = Book.create(("Persuasion", 249), None, Some(shelf.key))
    Datastore.putAll(Seq(shelf, inShelf))
    // setAncestor keeps only entities under the shelf's key, leaving out the Book that store put.
    assertEquals(List(inShelf), Book.all.setAncestor(shelf.key).toList)
    assertEquals(List(inShelf.key), Book.allKeys.setAncestor(shelf.key).toList)
    assertEquals(Item.all.toSet.map((e: Item.Entity) => e.key), Item.allKeys.toSet)
  }

  @Test def pagesThroughResultsWithCursors(): Unit = {
    store()
    // With a limit of 2, each page ends after two results and its cursor marks where the next page
    // starts. isLast is true only on the short third page.
    val query = Item.all.addSort(Item.price.asc).fetchOption(limit = Some(2))
    val first = query.iterator
    assertEquals(List("apple", "banana"), names(first.toList))
    assertFalse(first.isLast)
    val second = query.withCursor(Some(first.cursor)).iterator
    assertEquals(List("blueberry", "cherry"), names(second.toList))
    assertFalse(second.isLast)
    val third = query.withCursor(Some(second.cursor)).iterator
    assertEquals(List("date"), names(third.toList))
    assertTrue(third.isLast)

    // An omitted argument keeps the cursor already set.
    query.withCursor(Some(first.cursor)).withCursor(end = Some(second.cursor)).fetchOption(limit = None)
    // The chained call is not assigned, yet query now runs from the first page's cursor to the
    // second's. withCursor and fetchOption therefore change the query itself.
    assertEquals(List("blueberry", "cherry"), names(query))
    // The offset counts from the start cursor, so skipping one of blueberry and cherry leaves
    // cherry.
    assertEquals(List("cherry"), names(query.fetchOption(offset = Some(1))))
    // Prefetch and chunk sizes of 1 change how results are fetched, not which ones: offset 1 and
    // limit 2 still give banana and blueberry.
    assertEquals(List("banana", "blueberry"), names(Item.all.addSort(Item.price.asc).fetchOption(offset = Some(1), limit = Some(2), prefetchSize = Some(1), chunkSize = Some(1))))

    try {
      Item.all.fetchOption(limit = Some(Int.MaxValue))
      fail("a limit of Int.MaxValue was taken")
    } catch {
      case e: IllegalArgumentException =>
    }
    try {
      // The cursor of an IN query's iterator throws UnsupportedOperationException even after a
      // result has been read.
      val it = Item.all.addFilter(Item.price in Seq(10, 20)).iterator
      it.next()
      it.cursor
      fail("an IN query gave a cursor")
    } catch {
      case e: UnsupportedOperationException =>
    }
  }

  @Test def collectionFormsAgreeWithTheResults(): Unit = {
    store()
    // Offset 1 and limit 3 over prices 10 to 50 give the middle three items. Every collection form
    // must hold them in the same order.
    val query = Item.all.addSort(Item.price.asc).fetchOption(offset = Some(1), limit = Some(3))
    val expected = List("banana", "blueberry", "cherry")
    assertEquals(expected, names(query.toList))
    assertEquals(expected, names(query.toSeq))
    assertEquals(expected, names(query.toArray[Item.Entity]))
    assertEquals(expected, names(query.toIndexedSeq))
    assertEquals(expected, names(query.toStream))
    assertEquals(expected, names(query.toBuffer))
    assertEquals(expected, names(query.toIterable))
    assertEquals(expected.toSet, query.toSet.map((e: Item.Entity) => e.get(Item.name)))
    assertEquals(3, query.size)
    assertEquals("banana", query.head.get(Item.name))
    assertEquals(Some("banana"), query.headOption.map(_.get(Item.name)))
    assertFalse(query.isEmpty)
    // Nothing costs more than 100, so the query is empty: isEmpty is true, headOption is None and
    // size is 0.
    val none = Item.all.addFilter(Item.price > 100)
    assertTrue(none.isEmpty)
    assertEquals(None, none.headOption)
    assertEquals(0, none.size)
  }

  /**
   * Datastore.all and allKeys name no kind, so they return the Book as well as the Items.
   */
  @Test def kindlessQueriesSeeEveryKind(): Unit = {
    val emma = store()
    val items = Item.allKeys.toSet
    assertEquals(items + emma.key, Datastore.allKeys.toSet)
    assertEquals(items + emma.key, Datastore.all.toSet.map((e: com.google.appengine.api.datastore.Entity) => e.getKey))
  }
}
