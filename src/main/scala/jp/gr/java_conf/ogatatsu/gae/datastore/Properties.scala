/*
 * Defines typed property descriptors that a model mixes in to read and write fields of a low-level
 * App Engine datastore Entity and to build query filters and sort orders on them. Each
 * descriptor's get and set convert between a Scala value and the stored form: Long for Int and
 * enumeration ids, Blob, ShortBlob or Text wrappers, Java lists for sequences, and keys for
 * references. Every stored value passes through setProperty, which honours the index option. The
 * Seq and Option families remove the property for an empty value or None, and they read its
 * absence back as empty or None. Orderable, OrderableSeq, StringLike and Sortable add filter and
 * sort builders that compile only for indexed properties, while the companions supply constructor
 * overloads and all properties of one model share a registry that rejects duplicate names.
 */
package jp.gr.java_conf.ogatatsu.gae.datastore

import java.util.Date
import java.util.{List => JList}

import com.google.appengine.api.datastore.{Blob, GeoPt, Key, ShortBlob, Text, EntityNotFoundException, Entity => LowEntity}
import com.google.appengine.api.datastore.Query.FilterOperator._
import com.google.appengine.api.datastore.Query.{FilterOperator, SortDirection}
import com.google.appengine.api.datastore.Query.{ FilterOperator => Op }
import com.google.appengine.api.users.User

import scala.collection.JavaConverters._
import scala.language.higherKinds

trait Properties {
  // The self-type means this trait can only be mixed into something that is also a Model with
  // Builders, so the nested types can use those members, such as the ColumnBuilder they extend,
  // directly.
  this: Model with Builders =>

  /**
   * Holds the names of every property built inside this model instance. Each nested Property's
   * constructor reads and grows it, so the set is per model instance and not global.
   */
  private var propertyNames = Set.empty[String]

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

    // property names must be unique within a model
    if (propertyNames.contains(name)) sys.error("The property of the name '%s' has already been defined.".format(name))
    // Registration happens in the trait body, so it runs once per property object as it is
    // constructed. A second property named, say, "age" in the same model throws before it is
    // added, while the same name in another model instance is accepted because that instance has
    // its own set.
    propertyNames += name

    /**
     * Get property with Entity class's property.
     *
     */
    def get(low: LowEntity): T

    /**
     * Set property with Entity class's property.
     *
     */
    def set(low: LowEntity, value: T): Unit

    /**
     * Builds a one-entry map keyed by the display name, not the datastore name; for example name
     * "ttl" with verboseName "Title" gives Map("Title" -> value). It calls get, so any conversion
     * or datastore lookup a subclass does on read also happens here.
     */
    private[datastore] def getAsMap(low: LowEntity): Map[String, Any] = Map(verboseName -> get(low))

    /**
     * Pairs this property with another as the tuple (this, prop) in a two-column builder, keeping
     * both element types T and OT in the builder's type.
     */
    def ~[OT](prop: Property[OT]): ColumnBuilder2[T, OT] = new ColumnBuilder2[T, OT]((this, prop))

    /**
     * Wrapper of Entity class's setProperty for override.
     * indexOption picks which setter is used, so one value type can be written indexed or unindexed.
     * Unindexed properties are written with setUnindexedProperty, so the datastore cannot filter
     * or sort on them; this matches the compile-time check in Sortable.
     */
    protected def setProperty(low: LowEntity, value: Any): Unit =
      // The value must already be in datastore form (Long, Blob, Text, a Java list, a Key and so
      // on), because it is passed through untouched; every subclass converts before calling this.
      indexOption match {
        case Indexed => low.setProperty(name, value)
        case Unindexed => low.setUnindexedProperty(name, value)
      }
  }

  /**
   * 特に加工せずEntityにset or getする[[Property]]の基本trait。
   * @tparam T Propertyの実際の型と、Entity#setPropertyに指定する型が同じ場合。
   */
  protected trait BasicProperty[T] extends Property[T] {

    /**
     * Plain cast of whatever the entity holds. T is erased, so a stored value of another type is
     * not caught here but only where the caller uses it. Subclasses whose stored form differs from
     * T override both get and set.
     */
    def get(low: LowEntity): T = low.getProperty(name).asInstanceOf[T]

    def set(low: LowEntity, value: T): Unit = setProperty(low, value)

  }

  /**
   * Stores a sequence as one Java list property. An empty sequence is never stored; it removes the
   * property instead, so an absent property reads back as Seq.empty and Seq() round-trips.
   */
  protected trait SeqProperty[T] extends Property[Seq[T]] {
    def get(low: LowEntity): Seq[T] =
      (low.hasProperty(name), low.getProperty(name)) match {
        // The element type is erased, so this case checks only that the stored value is a
        // java.util.List; the elements themselves are not checked here.
        case (true, property: java.util.List[T @unchecked]) => property.asScala
        case (false, _) => Seq.empty
      }

    def set(low: LowEntity, value: Seq[T]): Unit =
      value match {
        // Seq() matches any empty sequence, whether Nil, Vector() or an empty Java-backed buffer.
        case Seq() => low.removeProperty(name)
        case _ => setProperty(low, value.asJava)
      }
  }

  /**
   * Some is written as the bare value and None removes the property, so on read the presence of
   * the datastore property alone decides between Some and None.
   */
  protected trait OptionProperty[T] extends Property[Option[T]] {
    def get(low: LowEntity): Option[T] =
      (low.hasProperty(name), low.getProperty(name)) match {
        // The stored value is cast to T unchecked; subclasses override get where the stored form
        // differs, such as Long for Int or wrapper classes for bytes and text.
        case (true, v) => Some(v.asInstanceOf[T])
        case (false, _) => None
      }

    def set(low: LowEntity, value: Option[T]): Unit =
      value match {
        case Some(x) => setProperty(low, x)
        case None => low.removeProperty(name)
      }
  }

  /**
   * Adds ascending and descending sort builders. The implicit evidence IO <:< Indexed exists only
   * when the property's index-option type conforms to Indexed, so asc or desc on a property
   * declared Unindexed fails to compile instead of failing at query time.
   */
  protected trait Sortable[IO <: IndexOption] {
    this: Property[_] =>

    def asc(implicit f: IO <:< Indexed): SortPredicates = new SortPredicates((name, SortDirection.ASCENDING))
    def desc(implicit f: IO <:< Indexed): SortPredicates = new SortPredicates((name, SortDirection.DESCENDING))
  }

  protected trait StringLike[IO <: IndexOption] {
    this: Property[_] =>

    // Prefix match ("like 'xxx%'"): prefix <= value < prefix + "\ufffd"
    def startsWith(prefix: String)(implicit f: IO <:< Indexed) =
      new FilterPredicates((name, GREATER_THAN_OR_EQUAL, prefix), (name, LESS_THAN, prefix + "\ufffd"))
  }

  /**
   * Filter builders for single-valued properties; each returns a one-condition FilterPredicates on
   * this property's name. Values go through convert first so that subclasses can compare against
   * the form they actually store.
   */
  protected trait Orderable[T, IO <: IndexOption] { this: Property[_] =>
    /**
     * Overloads == and != with a T parameter, so prop == x with x of type T builds a filter
     * instead of comparing objects.
     */
    def ==(x: T)(implicit f: IO <:< Indexed) = new FilterPredicates((name, Op.EQUAL, convert(x)))
    def !=(x: T)(implicit f: IO <:< Indexed) = new FilterPredicates((name, Op.NOT_EQUAL, convert(x)))
    def <(x: T)(implicit f: IO <:< Indexed) = new FilterPredicates((name, Op.LESS_THAN, convert(x)))
    def <=(x: T)(implicit f: IO <:< Indexed) = new FilterPredicates((name, Op.LESS_THAN_OR_EQUAL, convert(x)))
    def >(x: T)(implicit f: IO <:< Indexed) = new FilterPredicates((name, Op.GREATER_THAN, convert(x)))
    def >=(x: T)(implicit f: IO <:< Indexed) = new FilterPredicates((name, Op.GREATER_THAN_OR_EQUAL, convert(x)))
    /**
     * Converts every element and hands the datastore a Java list; for example, in(Seq(1, 2)) on a
     * Long property yields the condition (name, IN, [1, 2]).
     */
    def in(xs: TraversableOnce[T])(implicit f: IO <:< Indexed) = new FilterPredicates((name, Op.IN, xs.toIterable.map(convert(_)).asJava))

    /**
     * Identity by default. It is overridden where the stored form differs: ShortBlob wrappers,
     * enumeration ids, entity keys.
     */
    protected def convert(x: T): Any = x
  }

  /**
   * Filters for list properties. A datastore list property matches an equality or single range
   * condition when any element satisfies it, which is why EQUAL is exposed as contains and the
   * range operators carry an any_ prefix; for example, any_>(5) matches a stored [1, 9].
   */
  protected trait OrderableSeq[T, IO <: IndexOption] { this: Property[_] =>
    def contains(x: T)(implicit f: IO <:< Indexed) = new FilterPredicates((name, Op.EQUAL, convert(x)))
    def any_<(x: T)(implicit f: IO <:< Indexed) = new FilterPredicates((name, Op.LESS_THAN, convert(x)))
    def any_<=(x: T)(implicit f: IO <:< Indexed) = new FilterPredicates((name, Op.LESS_THAN_OR_EQUAL, convert(x)))
    def any_>(x: T)(implicit f: IO <:< Indexed) = new FilterPredicates((name, Op.GREATER_THAN, convert(x)))
    def any_>=(x: T)(implicit f: IO <:< Indexed) = new FilterPredicates((name, Op.GREATER_THAN_OR_EQUAL, convert(x)))
    def anyIn(xs: TraversableOnce[T])(implicit f: IO <:< Indexed) = new FilterPredicates((name, Op.IN, xs.toIterable.map(convert(_)).asJava))

    /**
     * Same identity default as Orderable.convert, overridden by the ShortBlob, enumeration and
     * reference list properties.
     */
    protected def convert(x: T): Any = x
  }

  /**
   * Companion mix-in for property types parameterised by their index option. Only the
   * three-argument apply is abstract, and the companions below add no body, so the case class's
   * generated apply implements it. The overloads default verboseName to name and indexOption to
   * Indexed; for example, IntProperty("age") equals IntProperty[Indexed]("age", "age", Indexed).
   */
  trait SimpleIndexedPropertyCompanion[P[IO <: IndexOption] <: Property[_]] {
    def apply[IO <: IndexOption](name: String, verboseName: String, indexOption: IO): P[IO]
    def apply(name: String): P[Indexed] = apply[Indexed](name, name, Indexed)
    def apply(name: String, verboseName: String): P[Indexed] = apply[Indexed](name, verboseName, Indexed)
    def apply[IO <: IndexOption](name: String, indexOption: IO): P[IO] = apply(name, name, indexOption)
  }

  /**
   * For properties that are always unindexed, it takes only a name and a display name; the
   * one-argument form reuses the name as the display name.
   */
  trait SimpleUnindexedPropertyCompanion[P <: Property[_]] {
    def apply(name: String, verboseName: String): P
    def apply(name: String): P = apply(name, name)
  }

  protected case class IntProperty[IO <: IndexOption] (
    name: String,
    verboseName: String,
    indexOption: IO
  ) extends BasicProperty[Int] with Orderable[Int, IO] with Sortable[IO] {

    // the datastore keeps integers as Long
    override def get(low: LowEntity): Int = low.getProperty(name).asInstanceOf[Long].intValue()
    /**
     * Widened to Long on write so get finds the Long it casts to. A stored value outside Int range
     * is truncated by intValue; for example, 3000000000L reads back as -1294967296.
     */
    override def set(low: LowEntity, value: Int): Unit = setProperty(low, value.longValue())
  }

  protected object IntProperty extends SimpleIndexedPropertyCompanion[IntProperty]

  protected case class LongProperty[IO <: IndexOption] (
    name: String,
    verboseName: String,
    indexOption: IO
  ) extends BasicProperty[Long] with Orderable[Long, IO] with Sortable[IO]

  protected object LongProperty extends SimpleIndexedPropertyCompanion[LongProperty]

  protected case class DoubleProperty[IO <: IndexOption] (
    name: String,
    verboseName: String,
    indexOption: IO
  ) extends BasicProperty[Double] with Orderable[Double, IO] with Sortable[IO]

  protected object DoubleProperty extends SimpleIndexedPropertyCompanion[DoubleProperty]

  protected case class BooleanProperty[IO <: IndexOption] (
    name: String,
    verboseName: String,
    indexOption: IO
  ) extends BasicProperty[Boolean] with Orderable[Boolean, IO] with Sortable[IO]

  protected object BooleanProperty extends SimpleIndexedPropertyCompanion[BooleanProperty]

  protected case class DateProperty[IO <: IndexOption] (
    name: String,
    verboseName: String,
    indexOption: IO
  ) extends BasicProperty[Date] with Orderable[Date, IO] with Sortable[IO]

  protected object DateProperty extends SimpleIndexedPropertyCompanion[DateProperty]

  protected case class KeyProperty[IO <: IndexOption] (
    name: String,
    verboseName: String,
    indexOption: IO
  ) extends BasicProperty[Key] with Orderable[Key, IO] with Sortable[IO]

  protected object KeyProperty extends SimpleIndexedPropertyCompanion[KeyProperty]

  protected case class GeoPtProperty[IO <: IndexOption] (
    name: String,
    verboseName: String,
    indexOption: IO
  ) extends BasicProperty[GeoPt] with Orderable[GeoPt, IO] with Sortable[IO]

  protected object GeoPtProperty extends SimpleIndexedPropertyCompanion[GeoPtProperty]

  /**
   * Raw bytes wrapped in a Blob and always unindexed, so it has no filter or sort mix-ins and its
   * companion takes no index option.
   */
  protected case class BlobProperty (
    name: String,
    verboseName: String
  ) extends BasicProperty[Array[Byte]] {

    val indexOption = Unindexed

    override def get(low: LowEntity): Array[Byte] = low.getProperty(name).asInstanceOf[Blob].getBytes
    override def set(low: LowEntity, value: Array[Byte]): Unit = setProperty(low, new Blob(value))
  }

  protected object BlobProperty extends SimpleUnindexedPropertyCompanion[BlobProperty]

  /**
   * Stores any value as serialized bytes in an unindexed Blob, pairing Util.serialize on write
   * with Util.deserialize on read.
   */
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

  /**
   * Only a one-argument factory is provided, and it reuses the name as the display name.
   */
  protected object SerializableProperty {
    def apply[T](name: String) = new SerializableProperty[T](name, name)
  }

  /**
   * Like SerializableProperty, but bytes go through Util.compress on write and Util.extract on
   * read. The level is checked by require when the property object is created, so a level such as
   * 10 fails at model setup and not on the first write.
   */
  protected case class CompressSerializableProperty[T] (
    name: String,
    verboseName: String,
    compressionLevel: Int
  ) extends BasicProperty[T] {

    require(0 <= compressionLevel && compressionLevel <= 9, "compressionLevel must be in range 0 - 9")

    val indexOption = Unindexed

    override def get(low: LowEntity): T = {
      val blob = low.getProperty(name).asInstanceOf[Blob]
      Util.extract[T](blob.getBytes)
    }

    override def set(low: LowEntity, value: T): Unit = {
      val blob = new Blob(Util.compress(value, compressionLevel))
      setProperty(low, blob)
    }
  }

  // 圧縮レベルを省略した場合は6を使う
  protected object CompressSerializableProperty {

    def apply[T](name: String): CompressSerializableProperty[T] = new CompressSerializableProperty[T](name, name, 6)

    def apply[T](name: String, verboseName: String): CompressSerializableProperty[T] = new CompressSerializableProperty[T](name, verboseName, 6)

    def apply[T](name: String, compressionLevel: Int): CompressSerializableProperty[T] = new CompressSerializableProperty[T](name, name, compressionLevel)

  }

  /**
   * Short byte arrays wrapped in ShortBlob, which may be indexed, so unlike BlobProperty this
   * supports filters and sorting. convert wraps filter values the same way so they compare against
   * the stored ShortBlobs.
   */
  protected case class ShortBlobProperty[IO <: IndexOption](
    name: String,
    verboseName: String,
    indexOption: IO
  ) extends BasicProperty[Array[Byte]]
    with Orderable[Array[Byte], IO]
    with Sortable[IO] {

    override def get(low: LowEntity): Array[Byte] =
      low.getProperty(name).asInstanceOf[ShortBlob].getBytes

    override def set(low: LowEntity, value: Array[Byte]): Unit =
      setProperty(low, new ShortBlob(value))

    override protected def convert(value: Array[Byte]): Any =
      new ShortBlob(value)
  }

  protected object ShortBlobProperty extends SimpleIndexedPropertyCompanion[ShortBlobProperty]

  /**
   * Plain strings stored as they are. Together with StringOptionProperty it is one of two
   * properties with StringLike, so besides comparisons it offers startsWith.
   */
  protected case class StringProperty[IO <: IndexOption](
      name: String,
      verboseName: String,
      indexOption: IO
  ) extends BasicProperty[String]
    with Orderable[String, IO]
    with Sortable[IO]
    with StringLike[IO]

  protected object StringProperty extends SimpleIndexedPropertyCompanion[StringProperty]

  /**
   * Long text wrapped in Text and always unindexed. Reading casts the stored value to Text, so a
   * plain String stored under the same name would fail that cast.
   */
  protected case class TextProperty(
    name: String,
    verboseName: String
  ) extends BasicProperty[String] {
    val indexOption: Unindexed.type = Unindexed

    override def get(low: LowEntity): String = {
      low.getProperty(name).asInstanceOf[Text].getValue
    }

    override def set(low: LowEntity, value: String): Unit = {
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

  /**
   * Stores an enumeration value as its id widened to Long and rebuilds it with enum.apply on read.
   * For example, a value with id 2 is stored as 2L and read back as enum(2), so changing the
   * enumeration's ids changes what existing entities decode to.
   */
  protected case class EnumerationProperty[T <: Enumeration, IO <: IndexOption](
    name: String,
    verboseName: String,
    enum: T,
    indexOption: IO
  ) extends BasicProperty[T#Value]
    with Orderable[T#Value, IO]
    with Sortable[IO] {

    override def get(low: LowEntity): T#Value = {
      enum.apply(low.getProperty(name).asInstanceOf[Long].intValue)
    }

    override def set(low: LowEntity, value: T#Value): Unit = {
      setProperty(low, value.id.longValue)
    }

    /**
     * Filters compare against the id rather than the Value object, because set stores the id.
     */
    override protected def convert(value: T#Value): Any =
      value.id
  }

  /**
   * Each factory takes the enumeration object as an argument. Without an index option the property
   * is indexed, and the name doubles as the display name unless one is given.
   */
  protected object EnumerationProperty {

    def apply[T <: Enumeration](name: String, enum: T): EnumerationProperty[T, Indexed] = new EnumerationProperty[T, Indexed](name, name, enum, Indexed)

    def apply[T <: Enumeration](name: String, verboseName: String, enum: T): EnumerationProperty[T, Indexed] = new EnumerationProperty[T, Indexed](name, verboseName, enum, Indexed)

    def apply[T <: Enumeration, IO <: IndexOption](name: String, enum: T, indexOption: IO): EnumerationProperty[T, IO] = new EnumerationProperty[T, IO](name, name, enum, indexOption)

  }

  /**
   * Each element is wrapped in its own Blob; the whole list is unindexed and has no filter
   * mix-ins.
   */
  protected case class BlobSeqProperty(
    name: String,
    verboseName: String
  ) extends SeqProperty[Array[Byte]] {
    val indexOption: Unindexed.type = Unindexed

    override def get(low: LowEntity): Seq[Array[Byte]] = {
      (low.hasProperty(name), low.getProperty(name)) match {
        case (true, list: java.util.List[Blob]) => list.asScala.map(_.getBytes)
        case (false, _) => Seq.empty[Array[Byte]]
      }
    }

    override def set(low: LowEntity, value: Seq[Array[Byte]]): Unit = {
      if (value.isEmpty) {
        low.removeProperty(name)
      } else {
        // The elements are wrapped before the list is converted, so the stored Java list holds
        // Blob objects that get unwraps with getBytes.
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

  protected case class IntSeqProperty[IO <: IndexOption](
    name: String,
    verboseName: String,
    indexOption: IO
  ) extends SeqProperty[Int] with OrderableSeq[Int, IO] with Sortable[IO] {

    /**
     * Stored elements are Longs, so the list is cast as a whole and each element is narrowed with
     * intValue, mirroring set, which widens each Int.
     */
    override def get(low: LowEntity): Seq[Int] = {
      (low.hasProperty(name), low.getProperty(name)) match {
        case (true, value: JList[_]) => value.asInstanceOf[JList[Long]].asScala.map(_.intValue)
        case (false, _) => Seq.empty[Int]
      }
    }

    override def set(low: LowEntity, value: Seq[Int]): Unit = {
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

    override def get(low: LowEntity): Seq[Array[Byte]] = {
      (low.hasProperty(name), low.getProperty(name)) match {
        case (true, value: JList[_]) => value.asInstanceOf[JList[ShortBlob]].asScala.map(_.getBytes)
        case (false, _) => Seq.empty[Array[Byte]]
      }
    }

    override def set(low: LowEntity, value: Seq[Array[Byte]]): Unit = {
      if (value.isEmpty) low.removeProperty(name)
      else setProperty(low, value.map(new ShortBlob(_)).asJava)
    }

    /**
     * Filter values are wrapped like stored elements so that contains and the any_ comparisons
     * compare ShortBlob with ShortBlob.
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
      // Builds the same two-filter range as StringLike.startsWith, here on a list property.
      new FilterPredicates(
        (name, FilterOperator.GREATER_THAN_OR_EQUAL, prefix),
        (name, FilterOperator.LESS_THAN, prefix + "\ufffd")
      )
    }
  }

  protected object StringSeqProperty extends SimpleIndexedPropertyCompanion[StringSeqProperty]

  /**
   * Each string is wrapped in Text, so elements may be long, but the list is unindexed and offers
   * no filters or sorting.
   */
  protected case class TextSeqProperty(
    name: String,
    verboseName: String
  )  extends SeqProperty[String] {
    val indexOption = Unindexed

    override def get(low: LowEntity): Seq[String] = {
      (low.hasProperty(name), low.getProperty(name)) match {
        case (true, value: JList[_]) => value.asInstanceOf[JList[Text]].asScala.map(_.getValue)
        case (false, _) => Seq.empty[String]
      }
    }

    override def set(low: LowEntity, value: Seq[String]): Unit = {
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

  protected case class EnumerationSeqProperty[T <: Enumeration, IO <: IndexOption](name: String,
    verboseName: String, enum: T, indexOption: IO)
      extends SeqProperty[T#Value] with OrderableSeq[T#Value, IO] with Sortable[IO] {

    // enumeration values are stored as their ids
    override def get(low: LowEntity): Seq[T#Value] = {
      (low.hasProperty(name), low.getProperty(name)) match {
        case (true, l: java.util.List[Long @unchecked]) =>
          // Each stored Long id is narrowed and looked up with enum.apply; an id the enumeration
          // does not define makes that lookup throw NoSuchElementException.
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
     * Filters use the id, matching the ids that set writes into the list.
     */
    override protected def convert(value: T#Value): Any = value.id
  }

  protected object EnumerationSeqProperty {

    def apply[T <: Enumeration](name: String, enum: T): EnumerationSeqProperty[T, Indexed] = {
      new EnumerationSeqProperty[T, Indexed](name, name, enum, Indexed)
    }

    def apply[T <: Enumeration](name: String, verboseName: String, enum: T): EnumerationSeqProperty[T, Indexed] = {
      new EnumerationSeqProperty[T, Indexed](name, verboseName, enum, Indexed)
    }

    def apply[T <: Enumeration, IO <: IndexOption](name: String, enum: T, indexOption: IO): EnumerationSeqProperty[T, IO] = {
      new EnumerationSeqProperty(name, name, enum, indexOption)
    }
  }

  /**
   * Stores referenced entities as a list of their keys and resolves them back into model entities
   * on read.
   */
  protected case class ReferenceSeqProperty[T <: Model, IO <: IndexOption](name: String,
    verboseName: String, model: T, indexOption: IO)
      extends SeqProperty[T#Entity] with OrderableSeq[T#Entity, IO] with Sortable[IO] {

    // keys whose entities can't be fetched are skipped
    override def get(low: LowEntity): Seq[T#Entity] = {
      (low.hasProperty(name), low.getProperty(name)) match {
        case (true, l: java.util.List[Key @unchecked]) =>
          // All keys are fetched in one batch call that returns a key-to-entity map. The stored
          // list is then walked, so the result keeps the stored order and any repeats; for
          // example, stored [k1, k2, k1] with k2 gone reads as [e1, e1].
          val kemap = DatastoreService.get(null, l).asScala
          l.asScala.flatMap(key => kemap.get(key).map(low => new model.Entity(low)))
        case (false, _) =>
          Seq.empty[T#Entity]
      }
    }

    override def set(low: LowEntity, value: Seq[T#Entity]): Unit = {
      if (value.nonEmpty) {
        // Only the keys are written, so setting this property does not save the referenced
        // entities themselves.
        setProperty(low, value.map(_.key).asJava)
      } else {
        low.removeProperty(name)
      }
    }

    /**
     * Filters compare against the referenced entity's key, the value set stores.
     */
    override protected def convert(value: T#Entity): Any = value.key
  }

  protected object ReferenceSeqProperty {
    def apply[T <: Model](name: String, model: T): ReferenceSeqProperty[T, Indexed] =
      new ReferenceSeqProperty(name, name, model, Indexed)
    def apply[T <: Model](name: String, verboseName: String, model: T): ReferenceSeqProperty[T, Indexed] =
      new ReferenceSeqProperty(name, verboseName, model, Indexed)
    def apply[T <: Model, IO <: IndexOption](name: String, model: T, indexOption: IO): ReferenceSeqProperty[T, IO] =
      new ReferenceSeqProperty(name, name, model, indexOption)
  }

  /**
   * Optional raw bytes: Some is wrapped in a Blob and None removes the property. It is unindexed,
   * so there are no filter or sort mix-ins.
   */
  protected case class BlobOptionProperty(name: String, verboseName: String) extends OptionProperty[Array[Byte]] {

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

  protected object BlobOptionProperty extends SimpleUnindexedPropertyCompanion[BlobOptionProperty]

  protected case class BooleanOptionProperty[IO <: IndexOption](name: String,
    verboseName: String, indexOption: IO) extends OptionProperty[Boolean] with Orderable[Boolean, IO] with Sortable[IO]

  protected object BooleanOptionProperty extends SimpleIndexedPropertyCompanion[BooleanOptionProperty]

  protected case class DateOptionProperty[IO <: IndexOption](name: String,
    verboseName: String, indexOption: IO) extends OptionProperty[Date] with Orderable[Date, IO] with Sortable[IO]

  protected object DateOptionProperty extends SimpleIndexedPropertyCompanion[DateOptionProperty]

  protected case class GeoPtOptionProperty[IO <: IndexOption](name: String,
    verboseName: String, indexOption: IO) extends OptionProperty[GeoPt] with Orderable[GeoPt, IO] with Sortable[IO]

  protected object GeoPtOptionProperty extends SimpleIndexedPropertyCompanion[GeoPtOptionProperty]

  protected case class DoubleOptionProperty[IO <: IndexOption](name: String,
    verboseName: String, indexOption: IO) extends OptionProperty[Double] with Orderable[Double, IO] with Sortable[IO]

  protected object DoubleOptionProperty extends SimpleIndexedPropertyCompanion[DoubleOptionProperty]

  /**
   * Optional long text wrapped in Text, using the same presence rule as every Option property: no
   * stored property means None.
   */
  protected case class TextOptionProperty(name: String, verboseName: String) extends OptionProperty[String] {
    val indexOption = Unindexed
    override def get(low: LowEntity): Option[String] = {
      (low.hasProperty(name), low.getProperty(name)) match {
        case (true, v: Text) => Some(v.getValue)
        case (false, _) => None
      }
    }
    override def set(low: LowEntity, value: Option[String]): Unit = {
      value match {
        case Some(v) => setProperty(low, new Text(v))
        case None => low.removeProperty(name)
      }
    }
  }

  protected object TextOptionProperty extends SimpleUnindexedPropertyCompanion[TextOptionProperty]

  /**
   * Optional ShortBlob that can be indexed. convert wraps filter arguments so they compare against
   * stored ShortBlob values.
   */
  protected case class ShortBlobOptionProperty[IO <: IndexOption](name: String, verboseName: String, indexOption: IO) extends OptionProperty[Array[Byte]] with Orderable[Array[Byte], IO] with Sortable[IO] {
    override def get(low: LowEntity): Option[Array[Byte]] = {
      (low.hasProperty(name), low.getProperty(name)) match {
        case (true, v: ShortBlob) => Some(v.getBytes)
        case (false, _) => None
      }
    }
    override def set(low: LowEntity, value: Option[Array[Byte]]): Unit = {
      value match {
        case Some(v) => setProperty(low, new ShortBlob(v))
        case None => low.removeProperty(name)
      }
    }
    override protected def convert(value: Array[Byte]): Any = new ShortBlob(value)
  }

  protected object ShortBlobOptionProperty extends SimpleIndexedPropertyCompanion[ShortBlobOptionProperty]

  /**
   * The Option counterpart of StringProperty with the same prefix filter. None removes the
   * property, and an entity without it is absent from that property's index, so it matches no
   * filter on it.
   */
  protected case class StringOptionProperty[IO <: IndexOption](name: String, verboseName: String, indexOption: IO) extends OptionProperty[String] with Orderable[String, IO] with Sortable[IO] with StringLike[IO]

  protected object StringOptionProperty extends SimpleIndexedPropertyCompanion[StringOptionProperty]

  protected case class KeyOptionProperty[IO <: IndexOption](name: String, verboseName: String, indexOption: IO) extends OptionProperty[Key] with Orderable[Key, IO] with Sortable[IO]

  protected object KeyOptionProperty extends SimpleIndexedPropertyCompanion[KeyOptionProperty]

  protected case class UserOptionProperty[IO <: IndexOption](name: String, verboseName: String, indexOption: IO) extends OptionProperty[User] with Orderable[User, IO] with Sortable[IO]

  protected object UserOptionProperty extends SimpleIndexedPropertyCompanion[UserOptionProperty]

  /**
   * Mirrors IntProperty: Some(n) is written as n.toLong, and get matches java.lang.Long because
   * that is the boxed type the entity returns for stored integers.
   */
  protected case class IntOptionProperty[IO <: IndexOption](name: String, verboseName: String, indexOption: IO) extends OptionProperty[Int] with Orderable[Int, IO] with Sortable[IO] {
    override def get(low: LowEntity): Option[Int] = {
      (low.hasProperty(name), low.getProperty(name)) match {
        case (true, v: java.lang.Long) => Some(v.intValue)
        case (false, _) => None
      }
    }
    override def set(low: LowEntity, value: Option[Int]): Unit = {
      value match {
        case Some(v) => setProperty(low, v.toLong)
        case None => low.removeProperty(name)
      }
    }
  }

  protected object IntOptionProperty extends SimpleIndexedPropertyCompanion[IntOptionProperty]

  protected case class LongOptionProperty[IO <: IndexOption](name: String, verboseName: String, indexOption: IO) extends OptionProperty[Long] with Orderable[Long, IO] with Sortable[IO]

  protected object LongOptionProperty extends SimpleIndexedPropertyCompanion[LongOptionProperty]

  /**
   * Holds at most one referenced entity as its key. Each get fetches the entity from the datastore
   * again, so reading twice costs two lookups, and a key whose entity is gone reads as None
   * through the EntityNotFoundException case.
   */
  protected case class ReferenceProperty[T <: Model, IO <: IndexOption](name: String, verboseName: String, model: T, indexOption: IO) extends OptionProperty[T#Entity] with Orderable[T#Entity, IO] with Sortable[IO] {
    override def get(low: LowEntity): Option[T#Entity] = {
      (low.hasProperty(name), low.getProperty(name)) match {
        case (true, v: Key) =>
          try {
            Some(new model.Entity(DatastoreService.get(null, v)))
          } catch {
            case e: EntityNotFoundException => None
          }
        case (false, _) => None
      }
    }
    override def set(low: LowEntity, value: Option[T#Entity]): Unit = {
      value match {
        case Some(v) => setProperty(low, v.key)
        case None => low.removeProperty(name)
      }
    }
    override protected def convert(value: T#Entity): Any = value.key
  }

  /**
   * Same overload pattern as EnumerationProperty's companion: the model object is passed in, and
   * the index option defaults to Indexed.
   */
  protected object ReferenceProperty {
    def apply[T <: Model](name: String, model: T): ReferenceProperty[T, Indexed] =
      new ReferenceProperty(name, name, model, Indexed)
    def apply[T <: Model](name: String, verboseName: String, model: T): ReferenceProperty[T, Indexed] =
      new ReferenceProperty(name, verboseName, model, Indexed)
    def apply[T <: Model, IO <: IndexOption](name: String, model: T, indexOption: IO): ReferenceProperty[T, IO] =
      new ReferenceProperty(name, name, model, indexOption)
  }

}
