package jp.gr.java_conf.ogatatsu.gae.datastore

import java.util.Date

import com.google.appengine.api.datastore.{Blob, Entity => LowEntity}
import com.google.appengine.api.datastore.Query.{FilterOperator, SortDirection}
import com.google.appengine.api.users.User

import scala.collection.JavaConverters._

trait Properties {
  self: Model with Builders =>

  protected trait Sortable[IO <: IndexOption] {
    this: Property[_] =>

    /**
     * The implicit evidence lets asc and desc compile only when IO is Indexed, so sorting on an
     * unindexed property is rejected at compile time.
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
    private[datastore] def getAsMap(low: LowEntity): Map[String, Any] = Map(name -> get(low))

    def `~`[OT](prop: Property[OT]): ColumnBuilder2[T, OT] =
      new ColumnBuilder2[T, OT]((this, prop))

    /**
     * Indexed properties go through setProperty and Unindexed ones through setUnindexedProperty.
     * The cast boxes primitives such as Double or Long for the Java API.
     */
    protected def setProperty(low: LowEntity, value: Any): Unit = indexOption match {
      case _: Indexed => low.setProperty(name, value.asInstanceOf[AnyRef])
      case _: Unindexed => low.setUnindexedProperty(name, value.asInstanceOf[AnyRef])
    }
  }

  protected trait BasicProperty[T] extends Property[T] {
    def get(low: LowEntity): T = low.getProperty(name).asInstanceOf[T]
    def set(low: LowEntity, value: T): Unit = setProperty(low, value)
  }

  protected trait SeqProperty[T] extends Property[Seq[T]] {
    /**
     * Absence of the property means an empty sequence, matching set. A property that is present
     * but is not a java.util.List (including null) matches no case and throws MatchError.
     */
    def get(low: LowEntity): Seq[T] = (low.hasProperty(name), low.getProperty(name)) match {
      case (true, list: java.util.List[_]) => list.asScala.asInstanceOf[Seq[T]]
      case (false, _) => Seq.empty
    }
    def set(low: LowEntity, value: Seq[T]): Unit = value match {
      // An empty sequence is stored by removing the property rather than writing an empty list, so
      // get sees it as absent.
      case Seq() => low.removeProperty(name)
      case _ => setProperty(low, value.asJava)
    }
  }

  protected trait StringLike[IO <: IndexOption] {
    this: Property[_] =>

    // prefix match as a range from the prefix up to the prefix followed by the highest character
    def startsWith(prefix: String)(implicit f: IO <:< Indexed): FilterPredicates =
      new FilterPredicates((name, FilterOperator.GREATER_THAN_OR_EQUAL, prefix), (name, FilterOperator.LESS_THAN, prefix + "\ufffd"))
  }

  protected case class ShortBlobProperty[IO <: IndexOption](
    name: String,
    verboseName: String,
    indexOption: IO
  ) extends BasicProperty[Array[Byte]]
    with Orderable[Array[Byte], IO]
    with Sortable[IO] {

    import com.google.appengine.api.datastore.ShortBlob

    override def get(low: LowEntity): Array[Byte] =
      low.getProperty(name).asInstanceOf[ShortBlob].getBytes

    override def set(low: LowEntity, value: Array[Byte]): Unit =
      setProperty(low, new ShortBlob(value))

    /**
     * Filter operands are wrapped in ShortBlob, the same type that set stores.
     */
    override protected def convert(value: Array[Byte]): Any =
      new ShortBlob(value)
  }

  protected object ShortBlobProperty extends SimpleIndexedPropertyCompanion[ShortBlobProperty]

  protected case class StringProperty[IO <: IndexOption](
      name: String,
      verboseName: String,
      indexOption: IO
  ) extends BasicProperty[String]
    with Orderable[String, IO]
    with Sortable[IO]
    with StringLike[IO]

  protected object StringProperty extends SimpleIndexedPropertyCompanion[StringProperty]

  protected case class TextProperty(
    name: String,
    verboseName: String
  ) extends BasicProperty[String] {
    /**
     * Text values are always unindexed, so the option is fixed rather than taken as a parameter.
     */
    val indexOption: Unindexed.type = Unindexed

    override def get(low: LowEntity): String = {
      import com.google.appengine.api.datastore.Text
      low.getProperty(name).asInstanceOf[Text].getValue
    }

    override def set(low: LowEntity, value: String): Unit = {
      import com.google.appengine.api.datastore.Text
      setProperty(low, new Text(value))
    }
  }

  protected object TextProperty extends SimpleUnindexedPropertyCompanion[TextProperty]

  protected case class UserProperty[IO <: IndexOption](
    name: String,
    verboseName: String,
    indexOption: IO
  ) extends BasicProperty[User]
    with Orderable[User, IO]
    with Sortable[IO]

  protected object UserProperty extends SimpleIndexedPropertyCompanion[UserProperty]

  protected case class EnumerationProperty[T <: Enumeration, IO <: IndexOption](
    name: String,
    verboseName: String,
    enum: T,
    indexOption: IO
  ) extends BasicProperty[T#Value]
    with Orderable[T#Value, IO]
    with Sortable[IO] {

    override def get(low: LowEntity): T#Value = {
      // The id is stored as a Long and narrowed back to Int here. Enumeration.apply throws
      // NoSuchElementException for an id that has no value in enum.
      enum.apply(low.getProperty(name).asInstanceOf[Long].intValue)
    }

    override def set(low: LowEntity, value: T#Value): Unit = {
      setProperty(low, value.id.longValue)
    }

    /**
     * Filter operands use the enum id rather than the Value object.
     */
    override protected def convert(value: T#Value): Any =
      value.id
  }

  /**
   * When omitted, verboseName defaults to name and the index option defaults to Indexed.
   */
  protected object EnumerationProperty {
    def apply[T <: Enumeration](name: String, enum: T): EnumerationProperty[T, Indexed] =
      new EnumerationProperty[T, Indexed](name, name, enum, Indexed)
    def apply[T <: Enumeration](name: String, verboseName: String, enum: T): EnumerationProperty[T, Indexed] =
      new EnumerationProperty[T, Indexed](name, verboseName, enum, Indexed)
    def apply[T <: Enumeration, IO <: IndexOption](name: String, enum: T, indexOption: IO): EnumerationProperty[T, IO] =
      new EnumerationProperty[T, IO](name, name, enum, indexOption)
  }

  protected case class BlobSeqProperty(
    name: String,
    verboseName: String
  ) extends SeqProperty[Array[Byte]] {
    val indexOption: Unindexed.type = Unindexed

    override def get(low: LowEntity): Seq[Array[Byte]] = {
      val hasProperty = low.hasProperty(name)
      val prop = low.getProperty(name)
      (hasProperty, prop) match {
        case (true, list: java.util.List[Blob]) => list.asScala.map(_.getBytes)
        case (false, _) => Seq.empty[Array[Byte]]
      }
    }

    override def set(low: LowEntity, value: Seq[Array[Byte]]): Unit = {
      if (value.isEmpty) {
        low.removeProperty(name)
      } else {
        // Each byte array is wrapped in its own Blob. An empty input removes the property, as in
        // SeqProperty.
        setProperty(low, value.map(new Blob(_)).asJava)
      }
    }
  }

  protected object BlobSeqProperty extends SimpleUnindexedPropertyCompanion[BlobSeqProperty]

  protected case class DateSeqProperty[IO <: IndexOption](
    name: String,
    verboseName: String,
    indexOption: IO
  ) extends SeqProperty[Date] with OrderableSeq[Date, IO] with Sortable[IO]

  protected object DateSeqProperty extends SimpleIndexedPropertyCompanion[DateSeqProperty]

  protected case class DoubleSeqProperty[IO <: IndexOption](
    name: String,
    verboseName: String,
    indexOption: IO
  ) extends SeqProperty[Double] with OrderableSeq[Double, IO] with Sortable[IO]

  protected object DoubleSeqProperty extends SimpleIndexedPropertyCompanion[DoubleSeqProperty]

  protected case class GeoPtSeqProperty[IO <: IndexOption](
    name: String,
    verboseName: String,
    indexOption: IO
  ) extends SeqProperty[com.google.appengine.api.datastore.GeoPt]
    with OrderableSeq[com.google.appengine.api.datastore.GeoPt, IO] with Sortable[IO]

  protected object GeoPtSeqProperty extends SimpleIndexedPropertyCompanion[GeoPtSeqProperty]
}
