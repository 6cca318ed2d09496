package jp.gr.java_conf.ogatatsu.gae.datastore

import java.util.Date
import com.google.appengine.api.datastore.{Blob, Key, GeoPt, Entity => LowEntity}
import com.google.appengine.api.datastore.Query.SortDirection

trait Properties {
  this: Model with Builders =>

  protected trait Sortable[IO <: IndexOption] {
    this: Property[_] =>

    /**
     * The implicit evidence IO <:< Indexed lets asc and desc compile only for properties declared
     * with an indexed option, so a sort on an unindexed property fails at compile time.
     */
    def asc(implicit f: IO <:< Indexed): SortPredicates = new SortPredicates((name, SortDirection.ASCENDING))
    def desc(implicit f: IO <:< Indexed): SortPredicates = new SortPredicates((name, SortDirection.DESCENDING))
  }

  protected trait Property[T] extends ColumnBuilder[T] {
    val name: String
    val verboseName: String
    val indexOption: IndexOption

    def get(low: LowEntity): T
    def set(low: LowEntity, value: T): Unit

    private[datastore] def getAsMap(low: LowEntity): Map[String, Any] = {
      Map(name -> get(low))
    }

    /**
     * This pairs two properties into a two-column builder, with this property first.
     */
    def ~[OT](prop: Property[OT]) : ColumnBuilder2[T, OT] = new ColumnBuilder2[T, OT]((this, prop))

    protected def setProperty(low: LowEntity, value: Any): Unit = low.setProperty(name, value)
  }

  protected trait BasicProperty[T] extends Property[T] {
    /**
     * The cast is unchecked because T is erased, so a stored value of another type fails only
     * where the result is used.
     */
    def get(low: LowEntity): T = low.getProperty(name).asInstanceOf[T]
    def set(low: LowEntity, value: T): Unit = setProperty(low, value)
  }

  @serializable
  protected case class IntProperty[IO <: IndexOption] (
    name: String,
    verboseName: String,
    indexOption: IO
  ) extends BasicProperty[Int] with Orderable[Int, IO] with Sortable[IO] {

    // the datastore keeps integers as Long
    override def get(low: LowEntity): Int = low.getProperty(name).asInstanceOf[Long].intValue()
    /**
     * Storing as Long keeps the Long cast in get valid. Reading narrows with intValue, so a stored
     * value outside the Int range would wrap.
     */
    override def set(low: LowEntity, value: Int): Unit = setProperty(low, value.longValue())
  }

  @serializable
  protected case class LongProperty[IO <: IndexOption] (
    name: String,
    verboseName: String,
    indexOption: IO
  ) extends BasicProperty[Long] with Orderable[Long, IO] with Sortable[IO]

  @serializable
  protected case class DoubleProperty[IO <: IndexOption] (
    name: String,
    verboseName: String,
    indexOption: IO
  ) extends BasicProperty[Double] with Orderable[Double, IO] with Sortable[IO]

  @serializable
  protected case class BooleanProperty[IO <: IndexOption] (
    name: String,
    verboseName: String,
    indexOption: IO
  ) extends BasicProperty[Boolean] with Orderable[Boolean, IO] with Sortable[IO]

  @serializable
  protected case class DateProperty[IO <: IndexOption] (
    name: String,
    verboseName: String,
    indexOption: IO
  ) extends BasicProperty[Date] with Orderable[Date, IO] with Sortable[IO]

  @serializable
  protected case class KeyProperty[IO <: IndexOption] (
    name: String,
    verboseName: String,
    indexOption: IO
  ) extends BasicProperty[Key] with Orderable[Key, IO] with Sortable[IO]

  @serializable
  protected case class GeoPtProperty[IO <: IndexOption] (
    name: String,
    verboseName: String,
    indexOption: IO
  ) extends BasicProperty[GeoPt] with Orderable[GeoPt, IO] with Sortable[IO]

  @serializable
  protected case class BlobProperty (
    name: String,
    verboseName: String
  ) extends BasicProperty[Array[Byte]] {

    /**
     * The option is fixed to Unindexed and Sortable is not mixed in, so blob-backed properties
     * cannot be sorted.
     */
    val indexOption = Unindexed

    override def get(low: LowEntity): Array[Byte] = low.getProperty(name).asInstanceOf[Blob].getBytes
    override def set(low: LowEntity, value: Array[Byte]): Unit = setProperty(low, new Blob(value))
  }

  @serializable
  protected case class SerializableProperty[T] (
    name: String,
    verboseName: String
  ) extends BasicProperty[T] {

    val indexOption = Unindexed

    override def get(low: LowEntity): T = {
      val blob = low.getProperty(name).asInstanceOf[Blob]
      Util.deserialize[T](blob.getBytes)
    }

    override def set(low: LowEntity, value: T): Unit = {
      val blob = new Blob(Util.serialize(value))
      setProperty(low, blob)
    }
  }

  @serializable
  protected case class CompressSerializableProperty[T] (
    name: String,
    verboseName: String,
    compressionLevel: Int
  ) extends BasicProperty[T] {

    // A level outside 0 to 9 throws IllegalArgumentException when the property is constructed.
    require(0 <= compressionLevel && compressionLevel <= 9, "compressionLevel must be in range 0 - 9")

    val indexOption = Unindexed

    override def get(low: LowEntity): T = {
      val blob = low.getProperty(name).asInstanceOf[Blob]
      // get and set must stay a matching Util pair, extract with compress, or stored blobs will
      // not read back.
      Util.extract[T](blob.getBytes)
    }

    override def set(low: LowEntity, value: T): Unit = {
      val blob = new Blob(Util.compress(value, compressionLevel))
      setProperty(low, blob)
    }
  }
}
