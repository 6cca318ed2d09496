package jp.gr.java_conf.ogatatsu.gae.datastore

import java.util.{List => JList}

import com.google.appengine.api.datastore.{Key, ShortBlob, Text, Entity => LowLevelEntity}
import com.google.appengine.api.datastore.Query.{FilterOperator, SortDirection}
import com.google.appengine.api.users.User

import scala.collection.JavaConverters._

trait Properties {
  // Any class mixing this in must also be a Model with Builders.
  this: Model with Builders =>

  /**
   * Base trait for datastore data container.
   */
  protected trait Property[T] extends ColumnBuilder[T] {

    /**
     * Name of this property.
     */
    val name: String

    /**
     * Display name of this property.
     */
    val verboseName: String

    /**
     * Index option.
     */
    val indexOption: IndexOption

    /**
     * Get property with Entity class's property.
     *
     */
    def get(low: LowLevelEntity): T

    /**
     * Set property with Entity class's property.
     *
     */
    def set(low: LowLevelEntity, value: T): Unit

    /**
     * Get value from Entity class's property as a map keyed by name.
     *
     */
    private[datastore] def getAsMap(low: LowLevelEntity): Map[String, Any] = Map(name -> get(low))

    /**
     * Pairs this property with another into a two-column builder that keeps both value types.
     */
    def ~[OT](prop: Property[OT]): ColumnBuilder2[T, OT] = new ColumnBuilder2((this, prop))

    /**
     * Wrapper of Entity class's setProperty for override.
     *
     */
    protected def setProperty(low: LowLevelEntity, value: Any): Unit = low.setProperty(name, value)
  }

  protected trait SeqProperty[T] extends Property[Seq[T]] {

    /**
     * The element type is only cast, not checked, so a list holding other types fails later, at
     * the point of use.
     */
    def get(low: LowLevelEntity): Seq[T] = {
      (low.hasProperty(name), low.getProperty(name)) match {
        case (true, value: JList[_]) => value.asInstanceOf[JList[T]].asScala
        case (false, _) => Seq.empty[T]
      }
    }

    def set(low: LowLevelEntity, value: Seq[T]): Unit = {
      // An empty list is never stored; removing the property keeps get returning Seq.empty.
      if (value.isEmpty) low.removeProperty(name)
      else setProperty(low, value.asJava)
    }
  }

  protected trait Sortable[IO <: IndexOption] {
    this: Property[_] =>

    /**
     * The IO <:< Indexed evidence lets asc and desc compile only for properties declared with an
     * indexed option.
     */
    def asc(implicit f: IO <:< Indexed): SortPredicates = new SortPredicates((name, SortDirection.ASCENDING))
    def desc(implicit f: IO <:< Indexed): SortPredicates = new SortPredicates((name, SortDirection.DESCENDING))
  }

  protected case class IntSeqProperty[IO <: IndexOption](
    name: String,
    verboseName: String,
    indexOption: IO
  ) extends SeqProperty[Int] with OrderableSeq[Int, IO] with Sortable[IO] {

    override def get(low: LowLevelEntity): Seq[Int] = {
      (low.hasProperty(name), low.getProperty(name)) match {
        // Whole numbers are read back as Longs, so they are narrowed here; a stored value outside
        // the Int range wraps instead of failing.
        case (true, value: JList[_]) => value.asInstanceOf[JList[Long]].asScala.map(_.intValue)
        case (false, _) => Seq.empty[Int]
      }
    }

    /**
     * An empty sequence removes the property, so get then sees hasProperty false and returns
     * Seq.empty.
     */
    override def set(low: LowLevelEntity, value: Seq[Int]): Unit = {
      if (value.isEmpty) low.removeProperty(name)
      else setProperty(low, value.map(_.longValue).asJava)
    }
  }

  protected object IntSeqProperty extends SimpleIndexedPropertyCompanion[IntSeqProperty]

  protected case class KeySeqProperty[IO <: IndexOption](
    name: String,
    verboseName: String,
    indexOption: IO
  )  extends SeqProperty[Key] with OrderableSeq[Key, IO] with Sortable[IO]

  protected object KeySeqProperty extends SimpleIndexedPropertyCompanion[KeySeqProperty]

  protected case class LongSeqProperty[IO <: IndexOption](
    name: String,
    verboseName: String,
    indexOption: IO
  )  extends SeqProperty[Long] with OrderableSeq[Long, IO] with Sortable[IO]

  protected object LongSeqProperty extends SimpleIndexedPropertyCompanion[LongSeqProperty]

  protected case class ShortBlobSeqProperty[IO <: IndexOption](
    name: String,
    verboseName: String,
    indexOption: IO
  )  extends SeqProperty[Array[Byte]] with OrderableSeq[Array[Byte], IO] with Sortable[IO] {

    override def get(low: LowLevelEntity): Seq[Array[Byte]] = {
      (low.hasProperty(name), low.getProperty(name)) match {
        case (true, value: JList[_]) => value.asInstanceOf[JList[ShortBlob]].asScala.map(_.getBytes)
        case (false, _) => Seq.empty[Array[Byte]]
      }
    }

    override def set(low: LowLevelEntity, value: Seq[Array[Byte]]): Unit = {
      if (value.isEmpty) low.removeProperty(name)
      else setProperty(low, value.map(new ShortBlob(_)).asJava)
    }

    /**
     * Wraps the raw bytes in a ShortBlob, the same form set stores.
     */
    override protected def convert(value: Array[Byte]): Any = new ShortBlob(value)
  }

  protected object ShortBlobSeqProperty extends SimpleIndexedPropertyCompanion[ShortBlobSeqProperty]

  protected case class StringSeqProperty[IO <: IndexOption](
    name: String,
    verboseName: String,
    indexOption: IO
  )  extends SeqProperty[String] with OrderableSeq[String, IO] with Sortable[IO] {

    /**
     * Filter the value of any starting with this not empty property.
     * Only indexed property can use this.
     */
    def anyStartsWith(prefix: String)(implicit f: IO <:< Indexed): FilterPredicates = {
      new FilterPredicates(
        (name, FilterOperator.GREATER_THAN_OR_EQUAL, prefix),
        (name, FilterOperator.LESS_THAN, prefix + "\ufffd")
      )
    }
  }

  protected object StringSeqProperty extends SimpleIndexedPropertyCompanion[StringSeqProperty]

  protected case class TextSeqProperty(
    name: String,
    verboseName: String
  )  extends SeqProperty[String] {
    /**
     * Always unindexed: values are stored as Text, and this class mixes in neither Sortable nor
     * OrderableSeq.
     */
    val indexOption = Unindexed

    override def get(low: LowLevelEntity): Seq[String] = {
      (low.hasProperty(name), low.getProperty(name)) match {
        case (true, value: JList[_]) => value.asInstanceOf[JList[Text]].asScala.map(_.getValue)
        case (false, _) => Seq.empty[String]
      }
    }

    override def set(low: LowLevelEntity, value: Seq[String]): Unit = {
      if (value.isEmpty) low.removeProperty(name)
      else setProperty(low, value.map(new Text(_)).asJava)
    }
  }

  protected object TextSeqProperty extends SimpleUnindexedPropertyCompanion[TextSeqProperty]

  protected case class UserSeqProperty[IO <: IndexOption](
    name: String,
    verboseName: String,
    indexOption: IO
  )  extends SeqProperty[User] with OrderableSeq[User, IO] with Sortable[IO]

  protected object UserSeqProperty extends SimpleIndexedPropertyCompanion[UserSeqProperty]
}
