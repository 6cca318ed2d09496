/*
 * Checks that every property kind round-trips through the local datastore and is stored in the
 * expected raw form. Plain, Optional and Many each declare one property of every plain, optional
 * and sequence kind. Each test creates an entity, and reload puts it and loads it again by key.
 * The test then compares the typed values and inspects low for raw values and index flags.
 */
package jp.gr.java_conf.ogatatsu.gae.datastore

import java.util.Date
import org.junit.Test
import org.junit.Assert._
import com.google.appengine.api.datastore.{ Blob, Key, KeyFactory, ShortBlob, Text }
import com.google.appengine.api.users.User

/**
 * Enumeration values are stored as their id widened to a Long, as the color assertions show.
 */
object Color extends Enumeration { val Red, Green, Blue = Value }

object Plain extends Model {
  val int = IntProperty("int")
  val long = LongProperty("long")
  val double = DoubleProperty("double")
  val bool = BooleanProperty("bool")
  val date = DateProperty("date")
  val keyValue = KeyProperty("keyValue")
  val geoPt = GeoPtProperty("geoPt")
  val shortBlob = ShortBlobProperty("shortBlob")
  val string = StringProperty("string", Unindexed)
  val user = UserProperty("user")
  val color = EnumerationProperty("color", Color)
  /**
   * The raw property holds the referred Book's key. If that Book is deleted, the property reads
   * back as None.
   */
  val ref = ReferenceProperty("ref", Book)
  val blob = BlobProperty("blob")
  val text = TextProperty("text")
  val serial = SerializableProperty[List[Int]]("serial")
  /**
   * The two levels bound the range. Level 9 must shrink a repetitive string, and level 0 must
   * store it larger than its plain serialization.
   */
  val compressed = CompressSerializableProperty[String]("compressed", 9)
  val stored = CompressSerializableProperty[String]("stored", 0)
  type ColumnTypes = (Int, Long, Double, Boolean, Date, Key, com.google.appengine.api.datastore.GeoPt, Array[Byte], String, User,
    Color.Value, Option[Book.Entity], Array[Byte], String, List[Int], String, String)
  val * = int ~ long ~ double ~ bool ~ date ~ keyValue ~ geoPt ~ shortBlob ~ string ~ user ~ color ~ ref ~ blob ~ text ~
    serial ~ compressed ~ stored
}

object Optional extends Model {
  val int = IntOptionProperty("int")
  val long = LongOptionProperty("long")
  val double = DoubleOptionProperty("double")
  val bool = BooleanOptionProperty("bool")
  val date = DateOptionProperty("date")
  val keyValue = KeyOptionProperty("keyValue")
  val geoPt = GeoPtOptionProperty("geoPt")
  val shortBlob = ShortBlobOptionProperty("shortBlob")
  val string = StringOptionProperty("string")
  val user = UserOptionProperty("user")
  val blob = BlobOptionProperty("blob")
  val text = TextOptionProperty("text")
  type ColumnTypes = (Option[Int], Option[Long], Option[Double], Option[Boolean], Option[Date], Option[Key],
    Option[com.google.appengine.api.datastore.GeoPt], Option[Array[Byte]], Option[String], Option[User], Option[Array[Byte]], Option[String])
  val * = int ~ long ~ double ~ bool ~ date ~ keyValue ~ geoPt ~ shortBlob ~ string ~ user ~ blob ~ text
}

object Many extends Model {
  val int = IntSeqProperty("int")
  val long = LongSeqProperty("long")
  val double = DoubleSeqProperty("double")
  val date = DateSeqProperty("date")
  val keyValue = KeySeqProperty("keyValue")
  val geoPt = GeoPtSeqProperty("geoPt")
  val shortBlob = ShortBlobSeqProperty("shortBlob")
  val string = StringSeqProperty("string")
  val user = UserSeqProperty("user")
  val color = EnumerationSeqProperty("color", Color)
  val ref = ReferenceSeqProperty("ref", Book)
  val blob = BlobSeqProperty("blob")
  val text = TextSeqProperty("text")
  type ColumnTypes = (Seq[Int], Seq[Long], Seq[Double], Seq[Date], Seq[Key], Seq[com.google.appengine.api.datastore.GeoPt],
    Seq[Array[Byte]], Seq[String], Seq[User], Seq[Color.Value], Seq[Book.Entity], Seq[Array[Byte]], Seq[String])
  val * = int ~ long ~ double ~ date ~ keyValue ~ geoPt ~ shortBlob ~ string ~ user ~ color ~ ref ~ blob ~ text
}

class PropertiesTest extends LocalDatastore {
  val date = new Date(1000000L)
  def key = KeyFactory.createKey("Other", 7L)
  def user = new User("a@example.com", "example.com")
  /**
   * 600 characters of a repeating pattern, giving the level-9 deflate plenty to remove.
   */
  val long = "abc" * 200

  /**
   * Arrays compare by reference in assertEquals, so byte contents are turned into Seqs first.
   */
  def bytes(b: Array[Byte]): Seq[Byte] = b.toSeq

  /**
   * Puts e and loads it again through model, so assertions see what the datastore returned rather
   * than the object built in memory. The result has the path-dependent type model.Entity of the
   * model passed in.
   */
  def reload[M <: Model](model: M, e: M#Entity): model.Entity = {
    Datastore.put(e)
    model.get(e.key).get
  }

  @Test def eachKindReadsBackInItsStoredForm(): Unit = {
    val book = Book.create(("Emma", 474))
    Datastore.put(book)
    val e = reload(Plain, Plain.create((1, 2L, 3.5, true, date, key, GeoPt(1.5f, 2.5f), Array[Byte](1, 2), "s", user,
      Color.Blue, Some(book), Array[Byte](3), "text", List(1, 2), long, long)))
    // GeoPt is matched as an extractor so its latitude and longitude compare as a plain pair.
    val (i, l, d, b, dt, k, GeoPt(lat, lon), sb, s, u, c, r, bl, t, ser, comp, stored) = e.get(Plain.*)
    assertEquals((1, 2L, 3.5, true, date, key, (1.5f, 2.5f), Seq[Byte](1, 2), "s", user, Color.Blue, Some(book), Seq[Byte](3), "text", List(1, 2), long, long),
      (i, l, d, b, dt, k, (lat, lon), bytes(sb), s, u, c, r, bytes(bl), t, ser, comp, stored))
    assertEquals(e, Plain.get(e.key).get)
    val low = e.low
    // An Int is stored widened to a Long, so 1 comes back as 1L from the raw entity.
    assertEquals(1L, low.getProperty("int"))
    assertEquals(Color.Blue.id.toLong, low.getProperty("color"))
    assertEquals(book.key, low.getProperty("ref"))
    assertEquals(new ShortBlob(Array[Byte](1, 2)), low.getProperty("shortBlob"))
    assertEquals(new Blob(Array[Byte](3)), low.getProperty("blob"))
    assertEquals(new Text("text"), low.getProperty("text"))
    assertEquals(List(1, 2), Util.deserialize[List[Int]](low.getProperty("serial").asInstanceOf[Blob].getBytes))
    val serializedSize = Util.serialize(long).length
    // Level 9 must shrink the 600-character string below a quarter of its serialized size. Level 0
    // stores the bytes uncompressed plus deflate framing, so they exceed that size.
    assertTrue(low.getProperty("compressed").asInstanceOf[Blob].getBytes.length < serializedSize / 4)
    assertTrue(low.getProperty("stored").asInstanceOf[Blob].getBytes.length > serializedSize)
    // Of the names checked, int and color stay indexed. string, declared Unindexed, and the blob,
    // text and serialized kinds are stored unindexed.
    assertEquals(Seq("string", "blob", "text", "serial", "compressed", "stored"),
      Seq("int", "string", "color", "blob", "text", "serial", "compressed", "stored").filter(low.isUnindexedProperty))

    Datastore.delete(book.key)
    // After its Book is deleted, the reference reads back as None instead of failing.
    assertEquals(None, Plain.get(e.key).get.get(Plain.ref))
  }

  @Test def compressionLevelIsZeroToNine(): Unit = {
    // Levels just outside 0 to 9, on both sides, must be refused when the model is built.
    for (level <- Seq(-1, 10)) {
      try {
        new Model {
          val p = CompressSerializableProperty[String]("p", level)
          type ColumnTypes = (String, String)
          val * = p ~ StringProperty("q")
        }
        fail("level " + level + " was taken")
      } catch {
        case e: IllegalArgumentException =>
      }
    }
  }

  @Test def optionKindsStoreSomeAndRemoveNone(): Unit = {
    val values = (Some(1), Some(2L), Some(3.5), Some(false), Some(date), Some(key), Some(GeoPt(1f, 2f)), Some(Array[Byte](1)),
      Some("s"), Some(user), Some(Array[Byte](2)), Some("text"))
    val e = reload(Optional, Optional.create(values))
    val (i, l, d, b, dt, k, g, sb, s, u, bl, t) = e.get(Optional.*)
    assertEquals((Some(1), Some(2L), Some(3.5), Some(false), Some(date), Some(key), Some(GeoPt(1f, 2f)), Some(Seq[Byte](1)),
      Some("s"), Some(user), Some(Seq[Byte](2)), Some("text")), (i, l, d, b, dt, k, g, sb.map(bytes), s, u, bl.map(bytes), t))
    assertEquals(new ShortBlob(Array[Byte](1)), e.low.getProperty("shortBlob"))
    assertTrue(e.low.isUnindexedProperty("blob") && e.low.isUnindexedProperty("text"))

    // Setting every option to None removes the properties from the raw entity instead of storing
    // nulls. Absent properties read back as None.
    e.set(Optional.*, (None, None, None, None, None, None, None, None, None, None, None, None))
    assertTrue(e.low.getProperties.isEmpty)
    assertEquals(Seq.fill(12)(None), reload(Optional, e).get(Optional.*).productIterator.toSeq)
  }

  @Test def seqKindsStoreElementsAndRemoveEmpty(): Unit = {
    val books = Seq(Book.create(("Emma", 474)), Book.create(("Dracula", 418)))
    Datastore.putAll(books)
    val e = reload(Many, Many.create((Seq(1, 2), Seq(3L), Seq(1.5, 2.5), Seq(date), Seq(key), Seq(GeoPt(1f, 2f)),
      Seq(Array[Byte](1), Array[Byte](2)), Seq("a", "b"), Seq(user), Seq(Color.Green, Color.Red), books,
      Seq(Array[Byte](3)), Seq("t1", "t2"))))
    val (i, l, d, dt, k, g, sb, s, u, c, r, bl, t) = e.get(Many.*)
    assertEquals((Seq(1, 2), Seq(3L), Seq(1.5, 2.5), Seq(date), Seq(key), Seq(GeoPt(1f, 2f)), Seq(Seq[Byte](1), Seq[Byte](2)),
      Seq("a", "b"), Seq(user), Seq(Color.Green, Color.Red), books, Seq(Seq[Byte](3)), Seq("t1", "t2")),
      (i, l, d, dt, k, g, sb.map(bytes), s, u, c, r, bl.map(bytes), t))
    // Sequences are stored as Java lists in their given order. Ints are widened to Longs and
    // enumeration values stored as their ids.
    assertEquals(java.util.Arrays.asList(1L, 2L), e.low.getProperty("int"))
    assertEquals(java.util.Arrays.asList(Color.Green.id.toLong, Color.Red.id.toLong), e.low.getProperty("color"))
    assertEquals(java.util.Arrays.asList(books.map(_.key): _*), e.low.getProperty("ref"))
    assertTrue(e.low.isUnindexedProperty("blob") && e.low.isUnindexedProperty("text"))

    // Deleting one referenced Book drops it from the sequence and keeps the rest in order.
    Datastore.delete(books.head.key)
    assertEquals(books.tail, Many.get(e.key).get.get(Many.ref))

    // Empty sequences remove their properties too, and absent ones read back as Nil.
    e.set(Many.*, (Nil, Nil, Nil, Nil, Nil, Nil, Nil, Nil, Nil, Nil, Nil, Nil, Nil))
    assertTrue(e.low.getProperties.isEmpty)
    assertEquals(Seq.fill(13)(Nil), reload(Many, e).get(Many.*).productIterator.toSeq)
  }
}
