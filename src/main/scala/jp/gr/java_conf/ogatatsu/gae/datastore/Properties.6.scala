package jp.gr.java_conf.ogatatsu.gae.datastore

import com.google.appengine.api.datastore.Query.FilterOperator._
import com.google.appengine.api.datastore.Query.SortDirection._
import com.google.appengine.api.datastore.{Text, ShortBlob, EntityNotFoundException, Key, Entity => LowEntity}

import scala.language.higherKinds
import com.google.appengine.api.users.User

trait Properties {
	this: Model with Builders =>

	protected trait Property[T] extends ColumnBuilder[T] {
		val name: String
		val verboseName: String
		val indexOption: IndexOption
		def get(low: LowEntity): T
		def set(low: LowEntity, value: T): Unit
		private[datastore] def getAsMap(low: LowEntity): Map[String, Any] = Map(name -> get(low))
		/**
		 * Pairs two properties into a ColumnBuilder2 with this one first.
		 */
		def ~[OT](prop: Property[OT]): ColumnBuilder2[T, OT] = new ColumnBuilder2[T, OT]((this, prop))
		protected def setProperty(low: LowEntity, value: Any): Unit = low.setProperty(name, value)
	}

	protected trait SeqProperty[T] extends Property[Seq[T]] {
		def get(low: LowEntity): Seq[T] = low.getProperty(name) match {
			// A missing or non-list value reads as Nil. The element cast is unchecked, so a wrong
			// element type fails only when the element is used.
			case v: java.util.List[_] => (0 until v.size).map(i => v.get(i).asInstanceOf[T])
			case _ => Nil
		}
		def set(low: LowEntity, value: Seq[T]): Unit = {
			// The value is stored as a Java list; an empty Seq stores an empty list.
			val list = new java.util.ArrayList[Any]
			value.foreach(v => list.add(v))
			setProperty(low, list)
		}
	}

	protected trait BasicProperty[T] extends Property[T] {
		def get(low: LowEntity): T = low.getProperty(name).asInstanceOf[T]
		def set(low: LowEntity, value: T): Unit = setProperty(low, value)
	}

	protected trait OptionProperty[T] extends Property[Option[T]] {
		def get(low: LowEntity): Option[T] = {
			(low.hasProperty(name), low.getProperty(name)) match {
				case (true, v) => Some(v.asInstanceOf[T])
				case (false, _) => None
			}
		}
		def set(low: LowEntity, value: Option[T]): Unit = {
			value match {
				case Some(v) => setProperty(low, v)
				// None removes the property rather than storing null, so a later get sees it as
				// absent.
				case None => low.removeProperty(name)
			}
		}
	}

	@serializable protected case class TextOptionProperty(name: String, verboseName: String) extends OptionProperty[String] {
		/**
		 * Text is always unindexed, so this property offers no filter or sort operations.
		 */
		val indexOption = Unindexed
		override def get(low: LowEntity): Option[String] = {
			(low.hasProperty(name), low.getProperty(name)) match {
				// A present property that is null or not a Text throws MatchError.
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

	@serializable protected case class ShortBlobOptionProperty[IO <: IndexOption](name: String, verboseName: String, indexOption: IO) extends OptionProperty[Array[Byte]] with Orderable[Array[Byte], IO] with Sortable[IO] {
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
		/**
		 * Filter values are wrapped in ShortBlob so they match the stored type.
		 */
		override protected def convert(value: Array[Byte]): Any = new ShortBlob(value)
	}

	protected trait Orderable[T, IO <: IndexOption] {
		this: Property[_] =>
		/**
		 * The implicit evidence lets filters compile only for properties whose IO is Indexed.
		 */
		def ==(x: T)(implicit f: IO <:< Indexed): FilterPredicates = new FilterPredicates((name, EQUAL, convert(x)))
		def !=(x: T)(implicit f: IO <:< Indexed): FilterPredicates = new FilterPredicates((name, NOT_EQUAL, convert(x)))
		def <(x: T)(implicit f: IO <:< Indexed): FilterPredicates = new FilterPredicates((name, LESS_THAN, convert(x)))
		def <=(x: T)(implicit f: IO <:< Indexed): FilterPredicates = new FilterPredicates((name, LESS_THAN_OR_EQUAL, convert(x)))
		def >(x: T)(implicit f: IO <:< Indexed): FilterPredicates = new FilterPredicates((name, GREATER_THAN, convert(x)))
		def >=(x: T)(implicit f: IO <:< Indexed): FilterPredicates = new FilterPredicates((name, GREATER_THAN_OR_EQUAL, convert(x)))
		/**
		 * xs is traversed once, and each element is converted like a single filter value.
		 */
		def in(xs: TraversableOnce[T])(implicit f: IO <:< Indexed): FilterPredicates = new FilterPredicates((name, IN, xs.toList.map(convert)))
		protected def convert(x: T): Any = x
	}

	protected trait OrderableSeq[T, IO <: IndexOption] {
		this: Property[_] =>
		/**
		 * EQUAL on a multi-valued property matches when any element equals x.
		 */
		def contains(x: T)(implicit f: IO <:< Indexed): FilterPredicates = new FilterPredicates((name, EQUAL, convert(x)))
		def any_<(x: T)(implicit f: IO <:< Indexed): FilterPredicates = new FilterPredicates((name, LESS_THAN, convert(x)))
		def any_<=(x: T)(implicit f: IO <:< Indexed): FilterPredicates = new FilterPredicates((name, LESS_THAN_OR_EQUAL, convert(x)))
		def any_>(x: T)(implicit f: IO <:< Indexed): FilterPredicates = new FilterPredicates((name, GREATER_THAN, convert(x)))
		def any_>=(x: T)(implicit f: IO <:< Indexed): FilterPredicates = new FilterPredicates((name, GREATER_THAN_OR_EQUAL, convert(x)))
		def anyIn(xs: TraversableOnce[T])(implicit f: IO <:< Indexed): FilterPredicates = new FilterPredicates((name, IN, xs.toList.map(convert)))
		protected def convert(x: T): Any = x
	}

	protected trait StringLike[IO <: IndexOption] {
		this: Property[_] =>
		// prefix match as a range from the prefix up to the prefix followed by the highest character
		def startsWith(prefix: String)(implicit f: IO <:< Indexed): FilterPredicates =
			new FilterPredicates((name, GREATER_THAN_OR_EQUAL, prefix), (name, LESS_THAN, prefix + "\ufffd"))
	}

	protected trait Sortable[IO <: IndexOption] {
		this: Property[_] =>
		/**
		 * Sorting, like filtering, needs an Indexed IO.
		 */
		def asc(implicit f: IO <:< Indexed): SortPredicates = new SortPredicates((name, ASCENDING))
		def desc(implicit f: IO <:< Indexed): SortPredicates = new SortPredicates((name, DESCENDING))
	}

	trait SimpleIndexedPropertyCompanion[P[IO <: IndexOption] <: Property[_]] {
		def apply[IO <: IndexOption](name: String, verboseName: String, indexOption: IO): P[IO]
		/**
		 * The name doubles as verboseName, and the property is Indexed by default.
		 */
		def apply(name: String): P[Indexed] = apply[Indexed](name, name, Indexed)
		def apply(name: String, verboseName: String): P[Indexed] = apply[Indexed](name, verboseName, Indexed)
		def apply[IO <: IndexOption](name: String, indexOption: IO): P[IO] = apply[IO](name, name, indexOption)
	}

	trait SimpleUnindexedPropertyCompanion[P <: Property[_]] {
		def apply(name: String, verboseName: String): P
		def apply(name: String): P = apply(name, name)
	}

	@serializable protected case class StringOptionProperty[IO <: IndexOption](name: String, verboseName: String, indexOption: IO) extends OptionProperty[String] with Orderable[String, IO] with Sortable[IO] with StringLike[IO]

	@serializable protected case class KeyOptionProperty[IO <: IndexOption](name: String, verboseName: String, indexOption: IO) extends OptionProperty[Key] with Orderable[Key, IO] with Sortable[IO]

	@serializable protected case class UserOptionProperty[IO <: IndexOption](name: String, verboseName: String, indexOption: IO) extends OptionProperty[User] with Orderable[User, IO] with Sortable[IO]

	@serializable protected case class IntOptionProperty[IO <: IndexOption](name: String, verboseName: String, indexOption: IO) extends OptionProperty[Int] with Orderable[Int, IO] with Sortable[IO] {
		override def get(low: LowEntity): Option[Int] = {
			(low.hasProperty(name), low.getProperty(name)) match {
				// Integers are stored as Long, so values read back are narrowed with intValue. A
				// present property holding null or a non-Long value matches no case and throws
				// MatchError.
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

	@serializable protected case class LongOptionProperty[IO <: IndexOption](name: String, verboseName: String, indexOption: IO) extends OptionProperty[Long] with Orderable[Long, IO] with Sortable[IO]

	@serializable protected case class ReferenceProperty[T <: Model, IO <: IndexOption](name: String, verboseName: String, model: T, indexOption: IO) extends OptionProperty[T#Entity] with Orderable[T#Entity, IO] with Sortable[IO] {
		override def get(low: LowEntity): Option[T#Entity] = {
			(low.hasProperty(name), low.getProperty(name)) match {
				case (true, v: Key) =>
					try {
						// A key whose entity no longer exists reads as None instead of failing.
						// Every get does a fresh datastore fetch.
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
		/**
		 * Filters compare against the key, which is what set stores, not the entity itself.
		 */
		override protected def convert(value: T#Entity): Any = value.key
	}

}
