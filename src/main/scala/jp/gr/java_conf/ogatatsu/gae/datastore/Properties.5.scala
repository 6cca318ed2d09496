package jp.gr.java_conf.ogatatsu.gae.datastore

import java.util.Date

import com.google.appengine.api.datastore.{Blob, GeoPt, Key, Entity => LowEntity}
import com.google.appengine.api.datastore.Query.SortDirection

import scala.collection.JavaConverters._

trait Properties { this: Model with Builders =>

  protected sealed trait Sortable[IO <: IndexOption] { self: Property[_] =>
    /**
     * The implicit evidence lets asc and desc compile only when IO is Indexed, so an unindexed
     * property can never be used as a sort order.
     */
    def asc(implicit f: IO <:< Indexed): SortPredicates = new SortPredicates((name, SortDirection.ASCENDING))
    def desc(implicit f: IO <:< Indexed): SortPredicates = new SortPredicates((name, SortDirection.DESCENDING))
  }

  protected sealed trait Property[T] extends ColumnBuilder[T] {
    val name: String
    val verboseName: String
    val indexOption: IndexOption

    def get(low: LowEntity): T
    def set(low: LowEntity, value: T): Unit

    /**
     * An absent property is left out of the map instead of being mapped to a value, and present
     * ones are keyed by verboseName.
     */
    private[datastore] def getAsMap(low: LowEntity): Map[String, Any] = {
      if (low.hasProperty(name)) {
        Map(verboseName -> get(low))
      } else {
        Map.empty
      }
    }

    def ~[OT](prop: Property[OT]): ColumnBuilder2[T, OT] = new ColumnBuilder2[T, OT]((this, prop))

    protected def setProperty(low: LowEntity, value: Any): Unit = {
      // Unindexed properties are written with setUnindexedProperty, so the datastore cannot filter
      // or sort on them; this matches the compile-time check in Sortable.
      if (indexOption == Unindexed) {
        low.setUnindexedProperty(name, value.asInstanceOf[AnyRef])
      } else {
        low.setProperty(name, value.asInstanceOf[AnyRef])
      }
    }
  }

  protected trait SeqProperty[T] extends Property[Seq[T]] {

    def get(low: LowEntity): Seq[T] = {
      (low.hasProperty(name), low.getProperty(name)) match {
        case (true, l: java.util.List[T @unchecked]) => l.asScala
        case (false, _) => Seq.empty[T]
      }
    }

    def set(low: LowEntity, value: Seq[T]): Unit = {
      // An empty Seq removes the property instead of storing an empty list, and get turns an
      // absent property back into Seq.empty.
      if (value.isEmpty) {
        low.removeProperty(name)
      } else {
        setProperty(low, value.asJava)
      }
    }
  }

  protected trait OptionProperty[T] extends Property[Option[T]] {

    def get(low: LowEntity): Option[T] = {
      (low.hasProperty(name), low.getProperty(name)) match {
        case (true, value) => Some(value.asInstanceOf[T])
        case (false, _) => None
      }
    }

    def set(low: LowEntity, value: Option[T]): Unit = {
      value match {
        case Some(x) => setProperty(low, x)
        case None => low.removeProperty(name)
      }
    }
  }

  @serializable
  protected case class EnumerationSeqProperty[T <: Enumeration, IO <: IndexOption](name: String,
    verboseName: String, enum: T, indexOption: IO)
      extends SeqProperty[T#Value] with OrderableSeq[T#Value, IO] with Sortable[IO] {

    // enumeration values are stored as their ids
    override def get(low: LowEntity): Seq[T#Value] = {
      (low.hasProperty(name), low.getProperty(name)) match {
        // The ids are written as Long, so they are narrowed back with intValue; an id with no
        // value in the enum makes enum(id) throw.
        case (true, l: java.util.List[Long @unchecked]) =>
          l.asScala.map(id => enum(id.intValue))
        case (false, _) => Seq.empty[T#Value]
      }
    }

    override def set(low: LowEntity, value: Seq[T#Value]): Unit = {
      if (value.isEmpty) {
        low.removeProperty(name)
      } else {
        setProperty(low, value.map(_.id.longValue).asJava)
      }
    }

    /**
     * Filters compare against the enum id, the same number that set stores.
     */
    override protected def convert(value: T#Value): Any = value.id
  }

  @serializable
  protected case class ReferenceSeqProperty[T <: Model, IO <: IndexOption](name: String,
    verboseName: String, model: T, indexOption: IO)
      extends SeqProperty[T#Entity] with OrderableSeq[T#Entity, IO] with Sortable[IO] {

    // keys whose entities can't be fetched are skipped
    override def get(low: LowEntity): Seq[T#Entity] = {
      (low.hasProperty(name), low.getProperty(name)) match {
        case (true, l: java.util.List[Key @unchecked]) =>
          // All referenced entities are fetched in one batch call, then looked up by key, so the
          // result keeps the stored order and drops keys that returned nothing.
          val kemap = DatastoreService.get(null, l.asScala).asScala
          l.asScala.flatMap(key => kemap.get(key).map(low => new model.Entity(low)))
        case (false, _) =>
          Seq.empty[T#Entity]
      }
    }

    override def set(low: LowEntity, value: Seq[T#Entity]): Unit = {
      if (value.nonEmpty) {
        setProperty(low, value.map(_.key).asJava)
      } else {
        low.removeProperty(name)
      }
    }

    /**
     * Filters on references compare by entity key, the value that set stores.
     */
    override protected def convert(value: T#Entity): Any = value.key
  }

  @serializable
  protected case class BlobOptionProperty(name: String, verboseName: String) extends OptionProperty[Array[Byte]] {

    /**
     * Blobs are always unindexed, which is why this class does not mix in Sortable.
     */
    override val indexOption = Unindexed

    override def get(low: LowEntity): Option[Array[Byte]] = {
      (low.hasProperty(name), low.getProperty(name)) match {
        case (true, b: Blob) => Some(b.getBytes)
        case (false, _) => None
      }
    }

    override def set(low: LowEntity, value: Option[Array[Byte]]): Unit = {
      value match {
        case Some(bytes) => setProperty(low, new Blob(bytes))
        case None => low.removeProperty(name)
      }
    }
  }

  @serializable
  protected case class BooleanOptionProperty[IO <: IndexOption](name: String,
    verboseName: String, indexOption: IO) extends OptionProperty[Boolean] with Orderable[Boolean, IO] with Sortable[IO]

  @serializable
  protected case class DateOptionProperty[IO <: IndexOption](name: String,
    verboseName: String, indexOption: IO) extends OptionProperty[Date] with Orderable[Date, IO] with Sortable[IO]

  @serializable
  protected case class GeoPtOptionProperty[IO <: IndexOption](name: String,
    verboseName: String, indexOption: IO) extends OptionProperty[GeoPt] with Orderable[GeoPt, IO] with Sortable[IO]

  @serializable
  protected case class DoubleOptionProperty[IO <: IndexOption](name: String,
    verboseName: String, indexOption: IO) extends OptionProperty[Double] with Orderable[Double, IO] with Sortable[IO]

}
