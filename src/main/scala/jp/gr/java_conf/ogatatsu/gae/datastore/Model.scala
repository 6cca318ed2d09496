/*
 * Maps one datastore kind onto Scala values. The kind name is taken from the runtime class name
 * with any trailing `$`, package and enclosing-class parts removed, so an object `a.b.Outer$User$`
 * gets the kind "User". `create` builds a low-level entity with a complete key, wraps it in
 * `Entity` and writes the `*` columns into it. The get methods read by key inside whatever
 * transaction is current. `all` and `allKeys` return fresh queries that `addFilter` and `addSort`
 * mutate in place.
 */
package jp.gr.java_conf.ogatatsu.gae.datastore

import scala.collection.JavaConverters._
import scala.collection.mutable.Queue
import com.google.appengine.api.NamespaceManager
import com.google.appengine.api.datastore.{ Entity => LLEntity, Query => LLQuery, Key, KeyFactory, EntityNotFoundException }
import com.google.appengine.api.datastore.Query.{ SortDirection, FilterOperator }

trait Model extends Builders with Properties { self =>

  ////////////////////////////////////////////////////////////////////////////////////////
  // Entity
  ////////////////////////////////////////////////////////////////////////////////////////

  class Entity(val low: LLEntity) {
    // Both checks throw IllegalArgumentException at construction, so every wrapper holds an entity
    // of this kind with a complete key; `id` and `idOrName` rely on that.
    require(low.getKind == self.kind, "low's kind should be the same as %s.".format(self.kind))
    require(low.getKey.isComplete, "low must have completekey.")

    def get[T](builder: ColumnBuilder[T]): T = builder.get(low)

    def set[T](builder: ColumnBuilder[T], value: T): this.type = {
      builder.set(low, value)
      this
    }

    /**
     * Read-modify-write on the wrapped entity: for a Long column holding 4, `change(c)(_ + 1)`
     * stores 5 and returns this wrapper.
     */
    def change[T](builder: ColumnBuilder[T])(f: T => T): this.type = set(builder, f(get(builder)))

    def getAsMap(builder: ColumnBuilder[_]): Map[String, Any] = builder.getAsMap(low)

    def kind: String = low.getKind

    def key: Key = low.getKey

    /**
     * `getName` is null for id-based keys, which `Option` turns into None.
     */
    def keyName: Option[String] = Option(key.getName)

    def parentKey: Option[Key] = Option(low.getParent)

    def appId: String = low.getAppId

    def namespace: String = low.getNamespace

    // A key without a numeric id reports 0
    def id: Option[Long] = if (key.getId == 0L) None else Some(key.getId)

    /**
     * A complete key has either a nonzero id or a name, so one of the two cases matches for any
     * entity that passed the constructor checks.
     */
    def idOrName: Either[Long, String] = (id, keyName) match {
      case (Some(i), _) => Left(i)
      case (_, Some(name)) => Right(name)
    }

    override def equals(other: Any): Boolean = other match {
      // Stored forms are compared, so byte arrays (Blob, ShortBlob) compare by content.
      case that: Entity => key == that.key && low.getProperties == that.low.getProperties
      case _ => false
    }

    override def toString = low.toString

    override def hashCode = low.hashCode
  }

  ////////////////////////////////////////////////////////////////////////////////////////
  // Kind Operations
  ////////////////////////////////////////////////////////////////////////////////////////

  val kind: String = getClass.getName.stripSuffix("$").split('.').last.split('$').last

  type ColumnTypes

  val * : ColumnBuilder[ColumnTypes]

  /**
   * Exposes the entity key under the reserved `__key__` name so it can be filtered and sorted like
   * a column; writing it raises an error because a key is fixed once the entity exists.
   */
  val key = new KeyProperty("__key__", "__key__", Indexed) {
    override def get(low: LLEntity) = low.getKey

    override def set(low: LLEntity, value: Key) = sys.error("This property cannot set the value. ")
  }

  // Ids are allocated in batches, a queue per namespace, and handed out one by one.
  private val keyCache = new {
    // Keyed by the namespace current at call time, so keys allocated in one namespace are never
    // handed out in another.
    private val queues = collection.mutable.Map.empty[String, Queue[Key]]
    def get() = synchronized {
      // The lock makes concurrent callers dequeue distinct keys; an empty queue is refilled with
      // 100 ids of the current namespace before the dequeue.
      val queue = queues.getOrElseUpdate(NamespaceManager.get, new Queue[Key])
      if (queue.size == 0) queue ++= DatastoreService.allocateIds(kind, 100).asScala
      queue.dequeue()
    }
  }

  /**
   * Nothing here writes to the datastore; the returned entity must still be put, as `getOrInsert`
   * does.
   */
  def create(value: ColumnTypes, keyName: Option[String] = None, parentKey: Option[Key] = None): Entity = {
    val low = createLowLevelEntity(keyName, parentKey)
    val e = new Entity(low)
    e.set(*, value)
  }

  /**
   * Only root entities without a name use the batched cache, since those cached keys carry no
   * parent. A parent requires one allocation per call under that parent. Named keys need no
   * allocation.
   */
  private def createLowLevelEntity(keyName: Option[String], parentKey: Option[Key]) = {
    keyName match {
      case None => // without keyName
        parentKey match {
          case None => // without parent
            new LLEntity(keyCache.get())
          case Some(p) => // with parent
            new LLEntity(DatastoreService.allocateIds(p, kind, 1).getStart)
        }
      case Some(s) => // with keyName
        parentKey match {
          case None => // without parent
            new LLEntity(kind, s)
          case Some(p) => // with parent
            new LLEntity(kind, s, p)
        }
    }
  }

  /**
   * `getByKeyName` and `getById` build their keys from this kind, so only an arbitrary caller key
   * needs the check.
   */
  def get(key: Key): Option[Entity] = {
    require(key.getKind == kind, "Key's kind should be the same as %s.".format(kind))
    _get(key)
  }

  def getByKeyName(keyName: String, parentKey: Option[Key] = None): Option[Entity] = {
    // A None parent becomes null, which yields a root key.
    val key = KeyFactory.createKey(parentKey.orNull, kind, keyName)
    _get(key)
  }

  def getById(id: Long, parentKey: Option[Key] = None): Option[Entity] = {
    val key = KeyFactory.createKey(parentKey.orNull, kind, id)
    _get(key)
  }

  private def _get(key: Key): Option[Entity] = {
    try {
      // Passing null means that, with no active transaction, the read runs outside any
      // transaction.
      val txn = DatastoreService.getCurrentTransaction(null)
      val low = DatastoreService.get(txn, key)
      Some(new Entity(low))
    } catch {
      // Only a missing entity maps to None; any other datastore failure propagates.
      case e: EntityNotFoundException => None
    }
  }

  /**
   * Keys with no stored entity are simply absent from the result, so an empty input, or keys that
   * all miss, give an empty map.
   */
  def getAll(keys: TraversableOnce[Key]): Map[Key, Entity] = {
    val keyIter = keys.toIterable
    require(keyIter.forall(_.getKind == kind), "Kind of all keys should be the same as %s.".format(kind))
    val txn = DatastoreService.getCurrentTransaction(null)
    DatastoreService.get(txn, keyIter.asJava).asScala.map {
      case (k, v) => k -> new Entity(v)
    }(collection.breakOut)
  }

  /**
   * Left means the entity already existed and Right means it was just inserted. `value` is
   * by-name, so it is evaluated only when inserting. The lookup and the put run inside one
   * `Datastore.transact` block with `maxRetry = 5`.
   */
  def getOrInsert(keyName_parentKey: (String, Option[Key]), value: => ColumnTypes): Either[Entity, Entity] = {
    val (keyName, parentKey) = keyName_parentKey
    Datastore.transact(maxRetry = 5) {
      getByKeyName(keyName, parentKey) match {
        case Some(x) => Left(x)
        case None =>
          val e = create(value, Some(keyName), parentKey)
          Datastore.put(e)
          Right(e)
      }
    }
  }

  /**
   * Each call builds a new query, so filters added to one result never leak into another.
   */
  def all = new FilterableQuery[Entity] {
    val llQuery = new LLQuery(self.kind)

    def create(low: LLEntity) = new Entity(low)
  }

  def allKeys = new FilterableQuery[Key] {
    val llQuery = new LLQuery(self.kind).setKeysOnly()

    def create(low: LLEntity) = low.getKey
  }

  ////////////////////////////////////////////////////////////////////////////////////////
  // Filtering
  ////////////////////////////////////////////////////////////////////////////////////////

  protected class FilterPredicates(val list: (String, FilterOperator, Any)*) {
    /**
     * Concatenates in order, and `addFilter` adds every tuple, so the combined predicates all
     * apply together.
     */
    def &&(that: FilterPredicates) = new FilterPredicates((this.list ++ that.list): _*)
  }

  ////////////////////////////////////////////////////////////////////////////////////////
  // Sorting
  ////////////////////////////////////////////////////////////////////////////////////////

  protected class SortPredicates(val list: (String, SortDirection)*)

  ////////////////////////////////////////////////////////////////////////////////////////
  // Query
  ////////////////////////////////////////////////////////////////////////////////////////

  trait FilterableQuery[T] extends Query[T] {
    def addFilter(predicates: FilterPredicates): this.type = {
      predicates.list.foreach {
        case (name, op, value) => llQuery.addFilter(name, op, value)
      }
      this
    }

    /**
     * The signature requires at least one argument, and sorts are added in argument order, so the
     * first one has the highest priority.
     */
    def addSort(predicates: SortPredicates, predicatess: SortPredicates*): this.type = {
      (predicates.list ++ predicatess.flatMap(_.list)).foreach {
        case (name, dir) => llQuery.addSort(name, dir)
      }
      this
    }
  }

}
