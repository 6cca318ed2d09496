package jp.gr.java_conf.ogatatsu.gae.datastore

import com.google.appengine.api.datastore.Query.FilterOperator._
import com.google.appengine.api.datastore.Query.SortDirection

trait Properties {
  // Mixing in Properties requires the class to also be a Model with Builders.
  this: Model with Builders =>

  private var propertyNames = Set.empty[String]

  protected trait Sortable[IO <: IndexOption] {
    this: Property[_] =>

    /**
     * The implicit evidence IO <:< Indexed makes asc and desc compile only for properties whose
     * index option is Indexed.
     */
    def asc(implicit f: IO <:< Indexed) = new SortPredicates((name, SortDirection.ASCENDING))
    def desc(implicit f: IO <:< Indexed) = new SortPredicates((name, SortDirection.DESCENDING))
  }

  protected trait StringLike[IO <: IndexOption] {
    this: Property[_] =>

    // Prefix match ("like 'xxx%'"): prefix <= value < prefix + "\ufffd"
    def startsWith(prefix: String)(implicit f: IO <:< Indexed) =
      new FilterPredicates((name, GREATER_THAN_OR_EQUAL, prefix), (name, LESS_THAN, prefix + "\ufffd"))
  }

  /**
   * The shorter overloads all delegate to the three-argument apply, defaulting verboseName to name
   * and the index option to Indexed. So apply("title") yields P[Indexed], which can be sorted.
   */
  trait SimpleIndexedPropertyCompanion[P[IO <: IndexOption] <: Property[_]] {
    def apply[IO <: IndexOption](name: String, verboseName: String, indexOption: IO): P[IO]
    def apply(name: String): P[Indexed] = apply[Indexed](name, name, Indexed)
    def apply(name: String, verboseName: String): P[Indexed] = apply[Indexed](name, verboseName, Indexed)
    def apply[IO <: IndexOption](name: String, indexOption: IO): P[IO] = apply(name, name, indexOption)
  }

  /**
   * Unlike the indexed companion, these take no index option.
   */
  trait SimpleUnindexedPropertyCompanion[P <: Property[_]] {
    def apply(name: String, verboseName: String): P
    def apply(name: String): P = apply(name, name)
  }

  protected object ShortBlobSeqProperty extends SimpleIndexedPropertyCompanion[ShortBlobSeqProperty]

  protected object StringOptionProperty extends SimpleIndexedPropertyCompanion[StringOptionProperty]

  protected object StringProperty extends SimpleIndexedPropertyCompanion[StringProperty]

  protected object StringSeqProperty extends SimpleIndexedPropertyCompanion[StringSeqProperty]

  protected object TextOptionProperty extends SimpleUnindexedPropertyCompanion[TextOptionProperty]

  protected object TextProperty extends SimpleUnindexedPropertyCompanion[TextProperty]

  protected object TextSeqProperty extends SimpleUnindexedPropertyCompanion[TextSeqProperty]

  protected object UserOptionProperty extends SimpleIndexedPropertyCompanion[UserOptionProperty]

  protected object UserProperty extends SimpleIndexedPropertyCompanion[UserProperty]

  protected object UserSeqProperty extends SimpleIndexedPropertyCompanion[UserSeqProperty]

}
