/*
 * Groups a fixed list of Property values into one typed unit that reads and writes a single
 * datastore Entity as a tuple. A group starts as a ColumnBuilder2 built elsewhere in the package
 * and grows by one property with each ~ call, up to 22. Each call returns a new builder one
 * element wider and leaves the old one as it was. A builder keeps only an immutable tuple of its
 * properties, and the Entity arrives on every call. get and getAsMap pass that Entity to each
 * property's get, and set passes it to each property's set.
 */
package jp.gr.java_conf.ogatatsu.gae.datastore

import com.google.appengine.api.datastore.Entity

/**
 * The trait has no fields or state of its own. Its members are the ColumnBuilder trait and 21
 * protected implementations, so mixing it in adds types but no data. Because those classes are
 * protected, only code in Builders or in a type that mixes it in can name them directly.
 */
trait Builders {
  // The self-type means Builders can only be mixed into something that is also a Model with
  // Properties. Every builder class below is an inner class of that instance.
  // Model is reached through Properties' own self-type; naming it here would make Entity below
  // Model's Entity class instead of the low-level one.
  this: Properties =>

  /**
   * A fixed group of properties read from and written to one Entity as a single tuple. T is that
   * tuple type, so the number and types of the elements are checked at compile time.
   */
  protected trait ColumnBuilder[T] {

    /**
     * Returns one value per property, in chain order.
     */
    private[datastore] def get(low: Entity): T

    /**
     * Holds the same values as get, keyed by verboseName. The element types are lost to Any.
     */
    private[datastore] def getAsMap(low: Entity): Map[String, Any]

    /**
     * vals holds one element per property, in chain order.
     */
    private[datastore] def set(low: Entity, vals: T)
  }

  /**
   * Start of the chain and the only builder whose constructor is open to the whole datastore
   * package; every wider builder is made by ~. Tuple position i always holds property i, in the
   * order the properties were chained.
   */
  protected class ColumnBuilder2[A, B] private[datastore](props: (Property[A], Property[B]))
      extends ColumnBuilder[(A, B)] {

    /**
     * Each property reads low on its own. Whatever an absent value yields is decided by that
     * property's get, not here.
     */
    private[datastore] def get(low: Entity) = {
      (props._1.get(low),
       props._2.get(low))
    }

    /**
     * Keys are verboseName, not tuple positions. Map + replaces an existing key, so two properties
     * sharing a verboseName leave one entry holding the second property's value. The map then has
     * 1 entry for an arity of 2.
     */
    private[datastore] def getAsMap(low: Entity) = {
      // Starts from an empty immutable map, and each + returns a new map, so no state is shared
      // between calls.
      Map[String, Any]() +
          (props._1.verboseName -> props._1.get(low)) +
          (props._2.verboseName -> props._2.get(low))
    }

    /**
     * Writes go one property at a time, in tuple order. If a set throws, the earlier properties
     * are already written to low and the later ones are not. Nothing here rolls them back.
     */
    private[datastore] def set(low: Entity, vals: (A, B)) {
      // Element i of vals always goes to property i. Swapping two properties of the same type in
      // the chain still compiles but sends each value to the other property.
      props._1.set(low, vals._1)
      // This is the second and last write. With props (pName, pAge) and vals ("x", 3), pName.set
      // receives low and "x" first, and then pAge.set receives low and 3.
      props._2.set(low, vals._2)
    }

    /**
     * Returns a new, wider builder and leaves this one unchanged, so one ColumnBuilder2 can be
     * extended in several ways. Example: a builder over (p1, p2) ~ p3 gives a ColumnBuilder3 whose
     * get returns a 3-tuple.
     */
    def ~[OT](prop: Property[OT]): ColumnBuilder3[A, B, OT] = {
      // The new property goes last, so its value is element _3.
      new ColumnBuilder3((props._1,
                          props._2,
                          prop))
    }
  }

  /**
   * The constructor is private[Builders], unlike ColumnBuilder2's private[datastore]. From outside
   * this trait, a three-property builder can only be obtained by calling ~ on a ColumnBuilder2.
   * Every wider builder follows the same rule.
   */
  protected class ColumnBuilder3[A, B, C] private[Builders](props: (Property[A], Property[B], Property[C]))
      extends ColumnBuilder[(A, B, C)] {

    /**
     * The tuple literal is evaluated left to right, so props._1 reads low before _2 and _3. If _2
     * throws, _3 is never read and no tuple comes back. This overrides get: T, so the inferred
     * result must conform to (A, B, C). That means each property's get has to yield its own type
     * parameter, or the class does not compile.
     */
    private[datastore] def get(low: Entity) = {
      (props._1.get(low),
       props._2.get(low),
       props._3.get(low))
    }

    /**
     * Up to 3 entries. Properties sharing a verboseName collapse into one entry, with the later
     * one winning.
     */
    private[datastore] def getAsMap(low: Entity) = {
      // The + operator is left-associative, so entries are added from _1 to _3. Immutable Map keys
      // are invariant, so each verboseName must be a String. This method reads low again instead
      // of reusing get, so calling get and then getAsMap on one entity reads each property twice.
      Map[String, Any]() +
          (props._1.verboseName -> props._1.get(low)) +
          (props._2.verboseName -> props._2.get(low)) +
          (props._3.verboseName -> props._3.get(low))
    }

    /**
     * 3 writes, in order from _1 to _3. If the write of _2 throws, _1 stays written and _3 is
     * never written.
     */
    private[datastore] def set(low: Entity, vals: (A, B, C)) {
      // Nothing in vals is checked here. Null elements, and any limits on values, are left to each
      // property's own set.
      props._1.set(low, vals._1)
      props._2.set(low, vals._2)
      // This third write is reached only after the first two returned normally.
      props._3.set(low, vals._3)
    }

    /**
     * Appends prop as element _4 and returns a new builder; this one is unchanged.
     */
    def ~[OT](prop: Property[OT]): ColumnBuilder4[A, B, C, OT] = {
      // Builds a Tuple4 holding references to the same three Property objects plus prop. Nothing
      // is copied or compared, so prop may be a property already in the group. In that case get
      // reads it twice and set calls its set twice.
      new ColumnBuilder4((props._1,
                          props._2,
                          props._3,
                          prop))
    }
  }

  /**
   * Four-property builder, reachable only through ColumnBuilder3.~.
   */
  protected class ColumnBuilder4[A, B, C, D] private[Builders](props: (Property[A], Property[B], Property[C], Property[D]))
      extends ColumnBuilder[(A, B, C, D)] {

    /**
     * Four reads in element order. With props (pA, pB, pC, pD) the result is (pA.get(low),
     * pB.get(low), pC.get(low), pD.get(low)). Nothing is cached between calls, so a second get on
     * a changed entity sees the new values.
     */
    private[datastore] def get(low: Entity) = {
      (props._1.get(low),
       props._2.get(low),
       props._3.get(low),
       props._4.get(low))
    }

    /**
     * Up to 4 entries; a repeated verboseName keeps only the later value.
     */
    private[datastore] def getAsMap(low: Entity) = {
      // Starting from an empty Map means each call builds its result from scratch. Four distinct
      // verboseNames give a four-entry map. The values are typed Any, so callers must cast to get
      // A to D back.
      Map[String, Any]() +
          (props._1.verboseName -> props._1.get(low)) +
          (props._2.verboseName -> props._2.get(low)) +
          (props._3.verboseName -> props._3.get(low)) +
          (props._4.verboseName -> props._4.get(low))
    }

    /**
     * 4 writes in tuple order; a failure stops the sequence where it happens.
     */
    private[datastore] def set(low: Entity, vals: (A, B, C, D)) {
      // The tuple type ties each element to the matching Property type. Passing a (String, Long,
      // ...) tuple to a builder typed (Long, String, ...) is therefore a compile error rather than
      // a wrong write.
      props._1.set(low, vals._1)
      props._2.set(low, vals._2)
      props._3.set(low, vals._3)
      // The fourth write runs only if the first three returned. set returns Unit, so no
      // per-property result is reported back.
      props._4.set(low, vals._4)
    }

    /**
     * Appends prop as element _5.
     */
    def ~[OT](prop: Property[OT]): ColumnBuilder5[A, B, C, D, OT] = {
      // Wraps the four existing properties and prop in a new Tuple5 for ColumnBuilder5's
      // private[Builders] constructor. This class may call that constructor because it is itself
      // inside Builders.
      new ColumnBuilder5((props._1,
                          props._2,
                          props._3,
                          props._4,
                          prop))
    }
  }

  /**
   * Five-property builder, reachable only through ColumnBuilder4.~.
   */
  protected class ColumnBuilder5[A, B, C, D, E] private[Builders](props: (Property[A], Property[B], Property[C], Property[D], Property[E]))
      extends ColumnBuilder[(A, B, C, D, E)] {

    /**
     * Five reads, left to right. If props._3.get throws, props._4 and props._5 are not read, and
     * get returns no partial tuple.
     */
    private[datastore] def get(low: Entity) = {
      (props._1.get(low),
       props._2.get(low),
       props._3.get(low),
       props._4.get(low),
       props._5.get(low))
    }

    /**
     * Up to 5 entries; duplicate verboseNames shrink the map.
     */
    private[datastore] def getAsMap(low: Entity) = {
      // Scala's immutable Map uses small special classes for up to four entries and a hash map
      // from the fifth key on. Five distinct verboseNames therefore give a map whose iteration
      // order need not follow chain order, so look values up by key.
      Map[String, Any]() +
          (props._1.verboseName -> props._1.get(low)) +
          (props._2.verboseName -> props._2.get(low)) +
          (props._3.verboseName -> props._3.get(low)) +
          (props._4.verboseName -> props._4.get(low)) +
          (props._5.verboseName -> props._5.get(low))
    }

    /**
     * 5 writes, _1 first and _5 last; there is no rollback on failure.
     */
    private[datastore] def set(low: Entity, vals: (A, B, C, D, E)) {
      // Writing always starts with props._1, even when only a later element changed. Every call
      // sets all five properties.
      props._1.set(low, vals._1)
      props._2.set(low, vals._2)
      props._3.set(low, vals._3)
      props._4.set(low, vals._4)
      // props._5 is written last. When set returns, set has been called on all five properties
      // with low.
      props._5.set(low, vals._5)
    }

    /**
     * Appends prop as element _6.
     */
    def ~[OT](prop: Property[OT]): ColumnBuilder6[A, B, C, D, E, OT] = {
      // Appends prop as the sixth element. This builder's own tuple is untouched, so it can still
      // read and write its five properties.
      new ColumnBuilder6((props._1,
                          props._2,
                          props._3,
                          props._4,
                          props._5,
                          prop))
    }
  }

  /**
   * Six-property builder, reachable only through ColumnBuilder5.~.
   */
  protected class ColumnBuilder6[A, B, C, D, E, F] private[Builders](props: (Property[A], Property[B], Property[C], Property[D], Property[E], Property[F]))
      extends ColumnBuilder[(A, B, C, D, E, F)] {

    /**
     * Six reads in chain order. The result is the Tuple6 (A, B, C, D, E, F), with type parameters
     * in the same order that ~ added the properties.
     */
    private[datastore] def get(low: Entity) = {
      (props._1.get(low),
       props._2.get(low),
       props._3.get(low),
       props._4.get(low),
       props._5.get(low),
       props._6.get(low))
    }

    /**
     * Up to 6 entries; the later of two equal verboseNames wins.
     */
    private[datastore] def getAsMap(low: Entity) = {
      // Six properties whose names form two shared pairs give a four-key map. Because the element
      // types are lost to Any, this map cannot be passed back to set, which takes the typed
      // six-tuple.
      Map[String, Any]() +
          (props._1.verboseName -> props._1.get(low)) +
          (props._2.verboseName -> props._2.get(low)) +
          (props._3.verboseName -> props._3.get(low)) +
          (props._4.verboseName -> props._4.get(low)) +
          (props._5.verboseName -> props._5.get(low)) +
          (props._6.verboseName -> props._6.get(low))
    }

    /**
     * 6 writes in tuple order. A throw at _4 leaves _1 to _3 written.
     */
    private[datastore] def set(low: Entity, vals: (A, B, C, D, E, F)) {
      // set takes the whole six-tuple. No method here writes only one property of the group, so a
      // partial update has to supply the current values for the others.
      props._1.set(low, vals._1)
      props._2.set(low, vals._2)
      props._3.set(low, vals._3)
      props._4.set(low, vals._4)
      props._5.set(low, vals._5)
      props._6.set(low, vals._6)
    }

    /**
     * Appends prop as element _7.
     */
    def ~[OT](prop: Property[OT]): ColumnBuilder7[A, B, C, D, E, F, OT] = {
      // The result is a ColumnBuilder7 whose seventh type parameter is OT, inferred from prop.
      // Passing a Property[Int] makes the new get return a 7-tuple ending in Int.
      new ColumnBuilder7((props._1,
                          props._2,
                          props._3,
                          props._4,
                          props._5,
                          props._6,
                          prop))
    }
  }

  /**
   * Seven-property builder, reachable only through ColumnBuilder6.~.
   */
  protected class ColumnBuilder7[A, B, C, D, E, F, G] private[Builders](props: (Property[A], Property[B], Property[C], Property[D], Property[E], Property[F], Property[G]))
      extends ColumnBuilder[(A, B, C, D, E, F, G)] {

    /**
     * Seven separate reads of the same low, none depending on another. The order matters only when
     * a property's get throws or has side effects.
     */
    private[datastore] def get(low: Entity) = {
      (props._1.get(low),
       props._2.get(low),
       props._3.get(low),
       props._4.get(low),
       props._5.get(low),
       props._6.get(low),
       props._7.get(low))
    }

    /**
     * Up to 7 entries, fewer if verboseNames repeat.
     */
    private[datastore] def getAsMap(low: Entity) = {
      // Each + yields a new immutable map that the next + extends, so no intermediate map is
      // visible outside this call. The seventh entry is added last.
      Map[String, Any]() +
          (props._1.verboseName -> props._1.get(low)) +
          (props._2.verboseName -> props._2.get(low)) +
          (props._3.verboseName -> props._3.get(low)) +
          (props._4.verboseName -> props._4.get(low)) +
          (props._5.verboseName -> props._5.get(low)) +
          (props._6.verboseName -> props._6.get(low)) +
          (props._7.verboseName -> props._7.get(low))
    }

    /**
     * 7 writes in tuple order, with no rollback.
     */
    private[datastore] def set(low: Entity, vals: (A, B, C, D, E, F, G)) {
      // vals is a Tuple7, and the compiler has already checked that element i has the type
      // property i accepts. No conversion or cast happens here.
      props._1.set(low, vals._1)
      props._2.set(low, vals._2)
      props._3.set(low, vals._3)
      props._4.set(low, vals._4)
      props._5.set(low, vals._5)
      props._6.set(low, vals._6)
      // This write is reached only after _1 to _6 have been written.
      props._7.set(low, vals._7)
    }

    /**
     * Appends prop as element _8.
     */
    def ~[OT](prop: Property[OT]): ColumnBuilder8[A, B, C, D, E, F, G, OT] = {
      // The seven existing references plus prop go into the Tuple8 at their old positions.
      // Elements _1 to _7 of the new builder's get therefore match this builder's get exactly.
      new ColumnBuilder8((props._1,
                          props._2,
                          props._3,
                          props._4,
                          props._5,
                          props._6,
                          props._7,
                          prop))
    }
  }

  /**
   * Eight-property builder, reachable only through ColumnBuilder7.~.
   */
  protected class ColumnBuilder8[A, B, C, D, E, F, G, H] private[Builders](props: (Property[A], Property[B], Property[C], Property[D], Property[E], Property[F], Property[G], Property[H]))
      extends ColumnBuilder[(A, B, C, D, E, F, G, H)] {

    /**
     * Eight reads. For a builder made from ColumnBuilder2 over (p1, p2) and then ~ p3 through ~
     * p8, element _5 of the result is p5.get(low).
     */
    private[datastore] def get(low: Entity) = {
      (props._1.get(low),
       props._2.get(low),
       props._3.get(low),
       props._4.get(low),
       props._5.get(low),
       props._6.get(low),
       props._7.get(low),
       props._8.get(low))
    }

    /**
     * Up to 8 entries; a repeated verboseName keeps the later value.
     */
    private[datastore] def getAsMap(low: Entity) = {
      // Keys come from verboseName, not from position. Two builders over the same properties in
      // different orders give equal maps when all names differ, although their get tuples differ.
      Map[String, Any]() +
          (props._1.verboseName -> props._1.get(low)) +
          (props._2.verboseName -> props._2.get(low)) +
          (props._3.verboseName -> props._3.get(low)) +
          (props._4.verboseName -> props._4.get(low)) +
          (props._5.verboseName -> props._5.get(low)) +
          (props._6.verboseName -> props._6.get(low)) +
          (props._7.verboseName -> props._7.get(low)) +
          (props._8.verboseName -> props._8.get(low))
    }

    /**
     * 8 writes in tuple order; a failure leaves the earlier ones in place.
     */
    private[datastore] def set(low: Entity, vals: (A, B, C, D, E, F, G, H)) {
      // Writes begin here. low is passed to each property as it is, and this method does no check
      // of its own on it.
      props._1.set(low, vals._1)
      props._2.set(low, vals._2)
      props._3.set(low, vals._3)
      props._4.set(low, vals._4)
      props._5.set(low, vals._5)
      props._6.set(low, vals._6)
      props._7.set(low, vals._7)
      // The eighth write happens only if the seven before it returned normally.
      props._8.set(low, vals._8)
    }

    /**
     * Appends prop as element _9.
     */
    def ~[OT](prop: Property[OT]): ColumnBuilder9[A, B, C, D, E, F, G, H, OT] = {
      // Adds prop at position 9. Every ~ call builds a new tuple, so grouping n properties from a
      // ColumnBuilder2 makes n - 1 builders, and each earlier one stays usable.
      new ColumnBuilder9((props._1,
                          props._2,
                          props._3,
                          props._4,
                          props._5,
                          props._6,
                          props._7,
                          props._8,
                          prop))
    }
  }

  /**
   * Nine-property builder, reachable only through ColumnBuilder8.~.
   */
  protected class ColumnBuilder9[A, B, C, D, E, F, G, H, I] private[Builders](props: (Property[A], Property[B], Property[C], Property[D], Property[E], Property[F], Property[G], Property[H], Property[I]))
      extends ColumnBuilder[(A, B, C, D, E, F, G, H, I)] {

    /**
     * Nine reads. Code in the datastore package can take the result apart with a nine-name tuple
     * pattern, and a pattern of the wrong length does not compile.
     */
    private[datastore] def get(low: Entity) = {
      (props._1.get(low),
       props._2.get(low),
       props._3.get(low),
       props._4.get(low),
       props._5.get(low),
       props._6.get(low),
       props._7.get(low),
       props._8.get(low),
       props._9.get(low))
    }

    /**
     * Up to 9 entries, fewer if verboseNames repeat.
     */
    private[datastore] def getAsMap(low: Entity) = {
      // The result has at least one key and at most nine. If all nine properties share the
      // verboseName "x", the map is Map("x" -> props._9.get(low)), since props._9 is added last.
      Map[String, Any]() +
          (props._1.verboseName -> props._1.get(low)) +
          (props._2.verboseName -> props._2.get(low)) +
          (props._3.verboseName -> props._3.get(low)) +
          (props._4.verboseName -> props._4.get(low)) +
          (props._5.verboseName -> props._5.get(low)) +
          (props._6.verboseName -> props._6.get(low)) +
          (props._7.verboseName -> props._7.get(low)) +
          (props._8.verboseName -> props._8.get(low)) +
          (props._9.verboseName -> props._9.get(low))
    }

    /**
     * 9 writes in tuple order, with no rollback.
     */
    private[datastore] def set(low: Entity, vals: (A, B, C, D, E, F, G, H, I)) {
      // vals._1 to vals._9 are taken straight from the tuple. A tuple built with null in one slot
      // passes that null to the matching property's set.
      props._1.set(low, vals._1)
      props._2.set(low, vals._2)
      props._3.set(low, vals._3)
      props._4.set(low, vals._4)
      props._5.set(low, vals._5)
      props._6.set(low, vals._6)
      props._7.set(low, vals._7)
      props._8.set(low, vals._8)
      props._9.set(low, vals._9)
    }

    /**
     * Appends prop as element _10.
     */
    def ~[OT](prop: Property[OT]): ColumnBuilder10[A, B, C, D, E, F, G, H, I, OT] = {
      new ColumnBuilder10((props._1,
                           props._2,
                           props._3,
                           props._4,
                           props._5,
                           props._6,
                           props._7,
                           props._8,
                           props._9,
                           prop))
    }
  }

  /**
   * Ten-property builder, reachable only through ColumnBuilder9.~.
   */
  protected class ColumnBuilder10[A, B, C, D, E, F, G, H, I, J] private[Builders](props: (Property[A], Property[B], Property[C], Property[D], Property[E], Property[F], Property[G], Property[H], Property[I], Property[J]))
      extends ColumnBuilder[(A, B, C, D, E, F, G, H, I, J)] {

    /**
     * Ten reads. The result is a Tuple10 whose element _10 comes from the property added by the
     * last ~.
     */
    private[datastore] def get(low: Entity) = {
      (props._1.get(low),
       props._2.get(low),
       props._3.get(low),
       props._4.get(low),
       props._5.get(low),
       props._6.get(low),
       props._7.get(low),
       props._8.get(low),
       props._9.get(low),
       props._10.get(low))
    }

    /**
     * Up to 10 entries; the later of two equal verboseNames wins.
     */
    private[datastore] def getAsMap(low: Entity) = {
      // Each value is stored as Any. If a property's get yields an Int, for example, the map holds
      // it boxed as a java.lang.Integer.
      Map[String, Any]() +
          (props._1.verboseName -> props._1.get(low)) +
          (props._2.verboseName -> props._2.get(low)) +
          (props._3.verboseName -> props._3.get(low)) +
          (props._4.verboseName -> props._4.get(low)) +
          (props._5.verboseName -> props._5.get(low)) +
          (props._6.verboseName -> props._6.get(low)) +
          (props._7.verboseName -> props._7.get(low)) +
          (props._8.verboseName -> props._8.get(low)) +
          (props._9.verboseName -> props._9.get(low)) +
          (props._10.verboseName -> props._10.get(low))
    }

    /**
     * 10 writes, from _1 to _10. A throw at _7 leaves _1 to _6 written.
     */
    private[datastore] def set(low: Entity, vals: (A, B, C, D, E, F, G, H, I, J)) {
      // Ten writes in sequence. A ten-property builder makes ten set calls on every set, even when
      // a value equals what low already holds.
      props._1.set(low, vals._1)
      props._2.set(low, vals._2)
      props._3.set(low, vals._3)
      props._4.set(low, vals._4)
      props._5.set(low, vals._5)
      props._6.set(low, vals._6)
      // props._7 runs after the first six. A throw here stops before props._8.
      props._7.set(low, vals._7)
      props._8.set(low, vals._8)
      props._9.set(low, vals._9)
      props._10.set(low, vals._10)
    }

    /**
     * Appends prop as element _11.
     */
    def ~[OT](prop: Property[OT]): ColumnBuilder11[A, B, C, D, E, F, G, H, I, J, OT] = {
      // Builds the eleven-element tuple with prop last, after all ten properties of this builder.
      new ColumnBuilder11((props._1,
                           props._2,
                           props._3,
                           props._4,
                           props._5,
                           props._6,
                           props._7,
                           props._8,
                           props._9,
                           props._10,
                           prop))
    }
  }

  /**
   * Eleven-property builder, reachable only through ColumnBuilder10.~.
   */
  protected class ColumnBuilder11[A, B, C, D, E, F, G, H, I, J, K] private[Builders](props: (Property[A], Property[B], Property[C], Property[D], Property[E], Property[F], Property[G], Property[H], Property[I], Property[J], Property[K]))
      extends ColumnBuilder[(A, B, C, D, E, F, G, H, I, J, K)] {

    /**
     * Eleven reads in chain order. The tuple is built only after all eleven gets return, so a
     * caller never sees a half-filled result.
     */
    private[datastore] def get(low: Entity) = {
      (props._1.get(low),
       props._2.get(low),
       props._3.get(low),
       props._4.get(low),
       props._5.get(low),
       props._6.get(low),
       props._7.get(low),
       props._8.get(low),
       props._9.get(low),
       props._10.get(low),
       props._11.get(low))
    }

    /**
     * Up to 11 entries, fewer if verboseNames repeat.
     */
    private[datastore] def getAsMap(low: Entity) = {
      // Eleven + steps, each calling verboseName and then get on the same property. A property's
      // name is read at every call, not stored by the builder.
      Map[String, Any]() +
          (props._1.verboseName -> props._1.get(low)) +
          (props._2.verboseName -> props._2.get(low)) +
          (props._3.verboseName -> props._3.get(low)) +
          (props._4.verboseName -> props._4.get(low)) +
          (props._5.verboseName -> props._5.get(low)) +
          (props._6.verboseName -> props._6.get(low)) +
          (props._7.verboseName -> props._7.get(low)) +
          (props._8.verboseName -> props._8.get(low)) +
          (props._9.verboseName -> props._9.get(low)) +
          (props._10.verboseName -> props._10.get(low)) +
          (props._11.verboseName -> props._11.get(low))
    }

    /**
     * 11 writes in tuple order, with no rollback.
     */
    private[datastore] def set(low: Entity, vals: (A, B, C, D, E, F, G, H, I, J, K)) {
      // The first of eleven writes. The group never writes a subset: every element of vals is sent
      // to its property.
      props._1.set(low, vals._1)
      props._2.set(low, vals._2)
      props._3.set(low, vals._3)
      props._4.set(low, vals._4)
      props._5.set(low, vals._5)
      props._6.set(low, vals._6)
      props._7.set(low, vals._7)
      props._8.set(low, vals._8)
      props._9.set(low, vals._9)
      props._10.set(low, vals._10)
      // This is the eleventh and last write. A failure here leaves _1 to _10 already written to
      // low.
      props._11.set(low, vals._11)
    }

    /**
     * Appends prop as element _12.
     */
    def ~[OT](prop: Property[OT]): ColumnBuilder12[A, B, C, D, E, F, G, H, I, J, K, OT] = {
      // prop becomes element _12. Any Property value whose type argument is known is accepted,
      // including one already used earlier in this chain.
      new ColumnBuilder12((props._1,
                           props._2,
                           props._3,
                           props._4,
                           props._5,
                           props._6,
                           props._7,
                           props._8,
                           props._9,
                           props._10,
                           props._11,
                           prop))
    }
  }

  /**
   * Twelve-property builder, reachable only through ColumnBuilder11.~.
   */
  protected class ColumnBuilder12[A, B, C, D, E, F, G, H, I, J, K, L] private[Builders](props: (Property[A], Property[B], Property[C], Property[D], Property[E], Property[F], Property[G], Property[H], Property[I], Property[J], Property[K], Property[L]))
      extends ColumnBuilder[(A, B, C, D, E, F, G, H, I, J, K, L)] {

    /**
     * Twelve reads, one per property. Calling get twice in a row on an unchanged low calls each
     * property's get twice, because nothing is kept between calls.
     */
    private[datastore] def get(low: Entity) = {
      (props._1.get(low),
       props._2.get(low),
       props._3.get(low),
       props._4.get(low),
       props._5.get(low),
       props._6.get(low),
       props._7.get(low),
       props._8.get(low),
       props._9.get(low),
       props._10.get(low),
       props._11.get(low),
       props._12.get(low))
    }

    /**
     * Up to 12 entries; a repeated verboseName keeps the later value.
     */
    private[datastore] def getAsMap(low: Entity) = {
      // A twelve-property builder with distinct verboseNames yields twelve keys. Using the same
      // name on _3 and _9 gives eleven keys, the shared one holding props._9's value.
      Map[String, Any]() +
          (props._1.verboseName -> props._1.get(low)) +
          (props._2.verboseName -> props._2.get(low)) +
          (props._3.verboseName -> props._3.get(low)) +
          (props._4.verboseName -> props._4.get(low)) +
          (props._5.verboseName -> props._5.get(low)) +
          (props._6.verboseName -> props._6.get(low)) +
          (props._7.verboseName -> props._7.get(low)) +
          (props._8.verboseName -> props._8.get(low)) +
          (props._9.verboseName -> props._9.get(low)) +
          (props._10.verboseName -> props._10.get(low)) +
          (props._11.verboseName -> props._11.get(low)) +
          (props._12.verboseName -> props._12.get(low))
    }

    /**
     * 12 writes in tuple order; a failure leaves the earlier ones in place.
     */
    private[datastore] def set(low: Entity, vals: (A, B, C, D, E, F, G, H, I, J, K, L)) {
      // The write order matches the chain order, not any order of keys. Reordering the chain
      // changes which property is written first.
      props._1.set(low, vals._1)
      props._2.set(low, vals._2)
      props._3.set(low, vals._3)
      props._4.set(low, vals._4)
      props._5.set(low, vals._5)
      props._6.set(low, vals._6)
      props._7.set(low, vals._7)
      props._8.set(low, vals._8)
      props._9.set(low, vals._9)
      props._10.set(low, vals._10)
      props._11.set(low, vals._11)
      // The twelfth write is reached only when the eleven before it succeeded.
      props._12.set(low, vals._12)
    }

    /**
     * Appends prop as element _13.
     */
    def ~[OT](prop: Property[OT]): ColumnBuilder13[A, B, C, D, E, F, G, H, I, J, K, L, OT] = {
      // Thirteen references go into the new tuple, with prop last. This builder's props tuple is
      // only read here, never changed.
      new ColumnBuilder13((props._1,
                           props._2,
                           props._3,
                           props._4,
                           props._5,
                           props._6,
                           props._7,
                           props._8,
                           props._9,
                           props._10,
                           props._11,
                           props._12,
                           prop))
    }
  }

  /**
   * Thirteen-property builder, reachable only through ColumnBuilder12.~.
   */
  protected class ColumnBuilder13[A, B, C, D, E, F, G, H, I, J, K, L, M] private[Builders](props: (Property[A], Property[B], Property[C], Property[D], Property[E], Property[F], Property[G], Property[H], Property[I], Property[J], Property[K], Property[L], Property[M]))
      extends ColumnBuilder[(A, B, C, D, E, F, G, H, I, J, K, L, M)] {

    /**
     * Thirteen reads. The result type is (A, ..., M), and element _13 has type M.
     */
    private[datastore] def get(low: Entity) = {
      (props._1.get(low),
       props._2.get(low),
       props._3.get(low),
       props._4.get(low),
       props._5.get(low),
       props._6.get(low),
       props._7.get(low),
       props._8.get(low),
       props._9.get(low),
       props._10.get(low),
       props._11.get(low),
       props._12.get(low),
       props._13.get(low))
    }

    /**
     * Up to 13 entries, fewer if verboseNames repeat.
     */
    private[datastore] def getAsMap(low: Entity) = {
      // The map starts empty and gains at most one entry per + step. With thirteen properties the
      // result is a hash-based immutable map whose iteration order need not follow the chain.
      Map[String, Any]() +
          (props._1.verboseName -> props._1.get(low)) +
          (props._2.verboseName -> props._2.get(low)) +
          (props._3.verboseName -> props._3.get(low)) +
          (props._4.verboseName -> props._4.get(low)) +
          (props._5.verboseName -> props._5.get(low)) +
          (props._6.verboseName -> props._6.get(low)) +
          (props._7.verboseName -> props._7.get(low)) +
          (props._8.verboseName -> props._8.get(low)) +
          (props._9.verboseName -> props._9.get(low)) +
          (props._10.verboseName -> props._10.get(low)) +
          (props._11.verboseName -> props._11.get(low)) +
          (props._12.verboseName -> props._12.get(low)) +
          (props._13.verboseName -> props._13.get(low))
    }

    /**
     * 13 writes in tuple order, with no rollback.
     */
    private[datastore] def set(low: Entity, vals: (A, B, C, D, E, F, G, H, I, J, K, L, M)) {
      // vals must be a full 13-tuple, so every property in the group is written on each call.
      props._1.set(low, vals._1)
      props._2.set(low, vals._2)
      props._3.set(low, vals._3)
      props._4.set(low, vals._4)
      props._5.set(low, vals._5)
      props._6.set(low, vals._6)
      props._7.set(low, vals._7)
      props._8.set(low, vals._8)
      props._9.set(low, vals._9)
      props._10.set(low, vals._10)
      props._11.set(low, vals._11)
      props._12.set(low, vals._12)
      // The thirteenth write is the last one for this builder.
      props._13.set(low, vals._13)
    }

    /**
     * Appends prop as element _14.
     */
    def ~[OT](prop: Property[OT]): ColumnBuilder14[A, B, C, D, E, F, G, H, I, J, K, L, M, OT] = {
      // Adds prop as element _14 and returns the ColumnBuilder14. The thirteen earlier properties
      // keep their positions.
      new ColumnBuilder14((props._1,
                           props._2,
                           props._3,
                           props._4,
                           props._5,
                           props._6,
                           props._7,
                           props._8,
                           props._9,
                           props._10,
                           props._11,
                           props._12,
                           props._13,
                           prop))
    }
  }

  /**
   * Fourteen-property builder, reachable only through ColumnBuilder13.~.
   */
  protected class ColumnBuilder14[A, B, C, D, E, F, G, H, I, J, K, L, M, N] private[Builders](props: (Property[A], Property[B], Property[C], Property[D], Property[E], Property[F], Property[G], Property[H], Property[I], Property[J], Property[K], Property[L], Property[M], Property[N]))
      extends ColumnBuilder[(A, B, C, D, E, F, G, H, I, J, K, L, M, N)] {

    /**
     * Fourteen reads in order. Only _1 to _14 exist in the tuple, and each position is filled by
     * exactly one get call.
     */
    private[datastore] def get(low: Entity) = {
      (props._1.get(low),
       props._2.get(low),
       props._3.get(low),
       props._4.get(low),
       props._5.get(low),
       props._6.get(low),
       props._7.get(low),
       props._8.get(low),
       props._9.get(low),
       props._10.get(low),
       props._11.get(low),
       props._12.get(low),
       props._13.get(low),
       props._14.get(low))
    }

    /**
     * Up to 14 entries; the later of two equal verboseNames wins.
     */
    private[datastore] def getAsMap(low: Entity) = {
      // Fourteen entries at most. Values read by getAsMap come from separate get calls, so they
      // may differ from an earlier get call if low changed in between.
      Map[String, Any]() +
          (props._1.verboseName -> props._1.get(low)) +
          (props._2.verboseName -> props._2.get(low)) +
          (props._3.verboseName -> props._3.get(low)) +
          (props._4.verboseName -> props._4.get(low)) +
          (props._5.verboseName -> props._5.get(low)) +
          (props._6.verboseName -> props._6.get(low)) +
          (props._7.verboseName -> props._7.get(low)) +
          (props._8.verboseName -> props._8.get(low)) +
          (props._9.verboseName -> props._9.get(low)) +
          (props._10.verboseName -> props._10.get(low)) +
          (props._11.verboseName -> props._11.get(low)) +
          (props._12.verboseName -> props._12.get(low)) +
          (props._13.verboseName -> props._13.get(low)) +
          (props._14.verboseName -> props._14.get(low))
    }

    /**
     * 14 writes in tuple order. A throw at _10 leaves _1 to _9 written.
     */
    private[datastore] def set(low: Entity, vals: (A, B, C, D, E, F, G, H, I, J, K, L, M, N)) {
      // Writes run _1 to _14 against the same low. Each property receives the same Entity
      // reference.
      props._1.set(low, vals._1)
      props._2.set(low, vals._2)
      props._3.set(low, vals._3)
      props._4.set(low, vals._4)
      props._5.set(low, vals._5)
      props._6.set(low, vals._6)
      props._7.set(low, vals._7)
      props._8.set(low, vals._8)
      props._9.set(low, vals._9)
      props._10.set(low, vals._10)
      props._11.set(low, vals._11)
      props._12.set(low, vals._12)
      props._13.set(low, vals._13)
      // This is the final write. Reaching it means _1 to _13 have all been sent to their
      // properties.
      props._14.set(low, vals._14)
    }

    /**
     * Appends prop as element _15.
     */
    def ~[OT](prop: Property[OT]): ColumnBuilder15[A, B, C, D, E, F, G, H, I, J, K, L, M, N, OT] = {
      // A new Tuple15 is made holding this builder's fourteen properties and then prop. The old
      // builder still works with fourteen.
      new ColumnBuilder15((props._1,
                           props._2,
                           props._3,
                           props._4,
                           props._5,
                           props._6,
                           props._7,
                           props._8,
                           props._9,
                           props._10,
                           props._11,
                           props._12,
                           props._13,
                           props._14,
                           prop))
    }
  }

  /**
   * Fifteen-property builder, reachable only through ColumnBuilder14.~.
   */
  protected class ColumnBuilder15[A, B, C, D, E, F, G, H, I, J, K, L, M, N, O] private[Builders](props: (Property[A], Property[B], Property[C], Property[D], Property[E], Property[F], Property[G], Property[H], Property[I], Property[J], Property[K], Property[L], Property[M], Property[N], Property[O]))
      extends ColumnBuilder[(A, B, C, D, E, F, G, H, I, J, K, L, M, N, O)] {

    /**
     * Fifteen reads. A throw from props._15.get, the last read, means all fourteen earlier gets
     * ran but no tuple is returned.
     */
    private[datastore] def get(low: Entity) = {
      (props._1.get(low),
       props._2.get(low),
       props._3.get(low),
       props._4.get(low),
       props._5.get(low),
       props._6.get(low),
       props._7.get(low),
       props._8.get(low),
       props._9.get(low),
       props._10.get(low),
       props._11.get(low),
       props._12.get(low),
       props._13.get(low),
       props._14.get(low),
       props._15.get(low))
    }

    /**
     * Up to 15 entries, fewer if verboseNames repeat.
     */
    private[datastore] def getAsMap(low: Entity) = {
      // Fifteen + steps. A property's verboseName and its read value are paired in the same step,
      // so an entry never mixes one property's name with another's value.
      Map[String, Any]() +
          (props._1.verboseName -> props._1.get(low)) +
          (props._2.verboseName -> props._2.get(low)) +
          (props._3.verboseName -> props._3.get(low)) +
          (props._4.verboseName -> props._4.get(low)) +
          (props._5.verboseName -> props._5.get(low)) +
          (props._6.verboseName -> props._6.get(low)) +
          (props._7.verboseName -> props._7.get(low)) +
          (props._8.verboseName -> props._8.get(low)) +
          (props._9.verboseName -> props._9.get(low)) +
          (props._10.verboseName -> props._10.get(low)) +
          (props._11.verboseName -> props._11.get(low)) +
          (props._12.verboseName -> props._12.get(low)) +
          (props._13.verboseName -> props._13.get(low)) +
          (props._14.verboseName -> props._14.get(low)) +
          (props._15.verboseName -> props._15.get(low))
    }

    /**
     * 15 writes in tuple order, with no rollback.
     */
    private[datastore] def set(low: Entity, vals: (A, B, C, D, E, F, G, H, I, J, K, L, M, N, O)) {
      // The first of fifteen writes. vals is fixed to the builder's type parameters, so a
      // too-short tuple is rejected at compile time.
      props._1.set(low, vals._1)
      props._2.set(low, vals._2)
      props._3.set(low, vals._3)
      props._4.set(low, vals._4)
      props._5.set(low, vals._5)
      props._6.set(low, vals._6)
      props._7.set(low, vals._7)
      props._8.set(low, vals._8)
      props._9.set(low, vals._9)
      props._10.set(low, vals._10)
      props._11.set(low, vals._11)
      props._12.set(low, vals._12)
      props._13.set(low, vals._13)
      props._14.set(low, vals._14)
      // This is the fifteenth and last write of this builder.
      props._15.set(low, vals._15)
    }

    /**
     * Appends prop as element _16.
     */
    def ~[OT](prop: Property[OT]): ColumnBuilder16[A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, OT] = {
      // prop goes into slot _16. The result's type parameters are A to O followed by OT.
      new ColumnBuilder16((props._1,
                           props._2,
                           props._3,
                           props._4,
                           props._5,
                           props._6,
                           props._7,
                           props._8,
                           props._9,
                           props._10,
                           props._11,
                           props._12,
                           props._13,
                           props._14,
                           props._15,
                           prop))
    }
  }

  /**
   * Sixteen-property builder, reachable only through ColumnBuilder15.~.
   */
  protected class ColumnBuilder16[A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P] private[Builders](props: (Property[A], Property[B], Property[C], Property[D], Property[E], Property[F], Property[G], Property[H], Property[I], Property[J], Property[K], Property[L], Property[M], Property[N], Property[O], Property[P]))
      extends ColumnBuilder[(A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P)] {

    /**
     * Sixteen reads, in the same positions that the ~ calls set up. Element _16 is from the
     * property appended when this builder was made.
     */
    private[datastore] def get(low: Entity) = {
      (props._1.get(low),
       props._2.get(low),
       props._3.get(low),
       props._4.get(low),
       props._5.get(low),
       props._6.get(low),
       props._7.get(low),
       props._8.get(low),
       props._9.get(low),
       props._10.get(low),
       props._11.get(low),
       props._12.get(low),
       props._13.get(low),
       props._14.get(low),
       props._15.get(low),
       props._16.get(low))
    }

    /**
     * Up to 16 entries; a repeated verboseName keeps the later value.
     */
    private[datastore] def getAsMap(low: Entity) = {
      // Sixteen entries at most. With all names distinct, every property appears once, keyed by
      // its verboseName, with its value as Any.
      Map[String, Any]() +
          (props._1.verboseName -> props._1.get(low)) +
          (props._2.verboseName -> props._2.get(low)) +
          (props._3.verboseName -> props._3.get(low)) +
          (props._4.verboseName -> props._4.get(low)) +
          (props._5.verboseName -> props._5.get(low)) +
          (props._6.verboseName -> props._6.get(low)) +
          (props._7.verboseName -> props._7.get(low)) +
          (props._8.verboseName -> props._8.get(low)) +
          (props._9.verboseName -> props._9.get(low)) +
          (props._10.verboseName -> props._10.get(low)) +
          (props._11.verboseName -> props._11.get(low)) +
          (props._12.verboseName -> props._12.get(low)) +
          (props._13.verboseName -> props._13.get(low)) +
          (props._14.verboseName -> props._14.get(low)) +
          (props._15.verboseName -> props._15.get(low)) +
          (props._16.verboseName -> props._16.get(low))
    }

    /**
     * 16 writes in tuple order; a failure leaves the earlier ones in place.
     */
    private[datastore] def set(low: Entity, vals: (A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P)) {
      // Sixteen writes follow in order. No write depends on the result of another, so the order
      // matters only when one throws or has side effects.
      props._1.set(low, vals._1)
      props._2.set(low, vals._2)
      props._3.set(low, vals._3)
      props._4.set(low, vals._4)
      props._5.set(low, vals._5)
      props._6.set(low, vals._6)
      props._7.set(low, vals._7)
      props._8.set(low, vals._8)
      props._9.set(low, vals._9)
      props._10.set(low, vals._10)
      props._11.set(low, vals._11)
      props._12.set(low, vals._12)
      props._13.set(low, vals._13)
      props._14.set(low, vals._14)
      props._15.set(low, vals._15)
      // The last write. When set returns normally, each of the sixteen properties has received its
      // element.
      props._16.set(low, vals._16)
    }

    /**
     * Appends prop as element _17.
     */
    def ~[OT](prop: Property[OT]): ColumnBuilder17[A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, OT] = {
      // Builds the 17-element tuple, with prop last. The sixteen earlier properties are the same
      // objects this builder holds.
      new ColumnBuilder17((props._1,
                           props._2,
                           props._3,
                           props._4,
                           props._5,
                           props._6,
                           props._7,
                           props._8,
                           props._9,
                           props._10,
                           props._11,
                           props._12,
                           props._13,
                           props._14,
                           props._15,
                           props._16,
                           prop))
    }
  }

  /**
   * Seventeen-property builder, reachable only through ColumnBuilder16.~.
   */
  protected class ColumnBuilder17[A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q] private[Builders](props: (Property[A], Property[B], Property[C], Property[D], Property[E], Property[F], Property[G], Property[H], Property[I], Property[J], Property[K], Property[L], Property[M], Property[N], Property[O], Property[P], Property[Q]))
      extends ColumnBuilder[(A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q)] {

    /**
     * Seventeen reads. Each uses the same low, and the tuple is built only once all of them have
     * returned.
     */
    private[datastore] def get(low: Entity) = {
      (props._1.get(low),
       props._2.get(low),
       props._3.get(low),
       props._4.get(low),
       props._5.get(low),
       props._6.get(low),
       props._7.get(low),
       props._8.get(low),
       props._9.get(low),
       props._10.get(low),
       props._11.get(low),
       props._12.get(low),
       props._13.get(low),
       props._14.get(low),
       props._15.get(low),
       props._16.get(low),
       props._17.get(low))
    }

    /**
     * Up to 17 entries, fewer if verboseNames repeat.
     */
    private[datastore] def getAsMap(low: Entity) = {
      // Up to seventeen keys. Equal maps from two entities mean equal values under each name, not
      // that every property was read without a name clash.
      Map[String, Any]() +
          (props._1.verboseName -> props._1.get(low)) +
          (props._2.verboseName -> props._2.get(low)) +
          (props._3.verboseName -> props._3.get(low)) +
          (props._4.verboseName -> props._4.get(low)) +
          (props._5.verboseName -> props._5.get(low)) +
          (props._6.verboseName -> props._6.get(low)) +
          (props._7.verboseName -> props._7.get(low)) +
          (props._8.verboseName -> props._8.get(low)) +
          (props._9.verboseName -> props._9.get(low)) +
          (props._10.verboseName -> props._10.get(low)) +
          (props._11.verboseName -> props._11.get(low)) +
          (props._12.verboseName -> props._12.get(low)) +
          (props._13.verboseName -> props._13.get(low)) +
          (props._14.verboseName -> props._14.get(low)) +
          (props._15.verboseName -> props._15.get(low)) +
          (props._16.verboseName -> props._16.get(low)) +
          (props._17.verboseName -> props._17.get(low))
    }

    /**
     * 17 writes in tuple order, with no rollback.
     */
    private[datastore] def set(low: Entity, vals: (A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q)) {
      // Starts the seventeen writes. vals._1 goes to props._1, and so on, with no reordering.
      props._1.set(low, vals._1)
      props._2.set(low, vals._2)
      props._3.set(low, vals._3)
      props._4.set(low, vals._4)
      props._5.set(low, vals._5)
      props._6.set(low, vals._6)
      props._7.set(low, vals._7)
      props._8.set(low, vals._8)
      props._9.set(low, vals._9)
      props._10.set(low, vals._10)
      props._11.set(low, vals._11)
      props._12.set(low, vals._12)
      props._13.set(low, vals._13)
      props._14.set(low, vals._14)
      props._15.set(low, vals._15)
      props._16.set(low, vals._16)
      // The seventeenth write runs last and only after the other sixteen returned.
      props._17.set(low, vals._17)
    }

    /**
     * Appends prop as element _18.
     */
    def ~[OT](prop: Property[OT]): ColumnBuilder18[A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, OT] = {
      // Adds prop as element _18. This builder and every earlier builder in the chain keep their
      // own shorter tuples.
      new ColumnBuilder18((props._1,
                           props._2,
                           props._3,
                           props._4,
                           props._5,
                           props._6,
                           props._7,
                           props._8,
                           props._9,
                           props._10,
                           props._11,
                           props._12,
                           props._13,
                           props._14,
                           props._15,
                           props._16,
                           props._17,
                           prop))
    }
  }

  /**
   * Eighteen-property builder, reachable only through ColumnBuilder17.~.
   */
  protected class ColumnBuilder18[A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R] private[Builders](props: (Property[A], Property[B], Property[C], Property[D], Property[E], Property[F], Property[G], Property[H], Property[I], Property[J], Property[K], Property[L], Property[M], Property[N], Property[O], Property[P], Property[Q], Property[R]))
      extends ColumnBuilder[(A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R)] {

    /**
     * Eighteen reads. The returned Tuple18 has element types A to R in chain order.
     */
    private[datastore] def get(low: Entity) = {
      (props._1.get(low),
       props._2.get(low),
       props._3.get(low),
       props._4.get(low),
       props._5.get(low),
       props._6.get(low),
       props._7.get(low),
       props._8.get(low),
       props._9.get(low),
       props._10.get(low),
       props._11.get(low),
       props._12.get(low),
       props._13.get(low),
       props._14.get(low),
       props._15.get(low),
       props._16.get(low),
       props._17.get(low),
       props._18.get(low))
    }

    /**
     * Up to 18 entries; the later of two equal verboseNames wins.
     */
    private[datastore] def getAsMap(low: Entity) = {
      // Eighteen + steps over a map that starts empty. A name clash on _2 and _18 keeps
      // props._18's value under that key.
      Map[String, Any]() +
          (props._1.verboseName -> props._1.get(low)) +
          (props._2.verboseName -> props._2.get(low)) +
          (props._3.verboseName -> props._3.get(low)) +
          (props._4.verboseName -> props._4.get(low)) +
          (props._5.verboseName -> props._5.get(low)) +
          (props._6.verboseName -> props._6.get(low)) +
          (props._7.verboseName -> props._7.get(low)) +
          (props._8.verboseName -> props._8.get(low)) +
          (props._9.verboseName -> props._9.get(low)) +
          (props._10.verboseName -> props._10.get(low)) +
          (props._11.verboseName -> props._11.get(low)) +
          (props._12.verboseName -> props._12.get(low)) +
          (props._13.verboseName -> props._13.get(low)) +
          (props._14.verboseName -> props._14.get(low)) +
          (props._15.verboseName -> props._15.get(low)) +
          (props._16.verboseName -> props._16.get(low)) +
          (props._17.verboseName -> props._17.get(low)) +
          (props._18.verboseName -> props._18.get(low))
    }

    /**
     * 18 writes in tuple order. A throw at _15 leaves _1 to _14 written.
     */
    private[datastore] def set(low: Entity, vals: (A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R)) {
      // Eighteen writes, one per element. Each receives low unchanged.
      props._1.set(low, vals._1)
      props._2.set(low, vals._2)
      props._3.set(low, vals._3)
      props._4.set(low, vals._4)
      props._5.set(low, vals._5)
      props._6.set(low, vals._6)
      props._7.set(low, vals._7)
      props._8.set(low, vals._8)
      props._9.set(low, vals._9)
      props._10.set(low, vals._10)
      props._11.set(low, vals._11)
      props._12.set(low, vals._12)
      props._13.set(low, vals._13)
      props._14.set(low, vals._14)
      props._15.set(low, vals._15)
      props._16.set(low, vals._16)
      props._17.set(low, vals._17)
      // This is the eighteenth and last write.
      props._18.set(low, vals._18)
    }

    /**
     * Appends prop as element _19.
     */
    def ~[OT](prop: Property[OT]): ColumnBuilder19[A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, OT] = {
      // Builds the Tuple19 for ColumnBuilder19, with prop as _19 and the other eighteen unchanged.
      new ColumnBuilder19((props._1,
                           props._2,
                           props._3,
                           props._4,
                           props._5,
                           props._6,
                           props._7,
                           props._8,
                           props._9,
                           props._10,
                           props._11,
                           props._12,
                           props._13,
                           props._14,
                           props._15,
                           props._16,
                           props._17,
                           props._18,
                           prop))
    }
  }

  /**
   * Nineteen-property builder, reachable only through ColumnBuilder18.~.
   */
  protected class ColumnBuilder19[A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S] private[Builders](props: (Property[A], Property[B], Property[C], Property[D], Property[E], Property[F], Property[G], Property[H], Property[I], Property[J], Property[K], Property[L], Property[M], Property[N], Property[O], Property[P], Property[Q], Property[R], Property[S]))
      extends ColumnBuilder[(A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S)] {

    /**
     * Nineteen reads, left to right. Only when all nineteen return does get produce its tuple.
     */
    private[datastore] def get(low: Entity) = {
      (props._1.get(low),
       props._2.get(low),
       props._3.get(low),
       props._4.get(low),
       props._5.get(low),
       props._6.get(low),
       props._7.get(low),
       props._8.get(low),
       props._9.get(low),
       props._10.get(low),
       props._11.get(low),
       props._12.get(low),
       props._13.get(low),
       props._14.get(low),
       props._15.get(low),
       props._16.get(low),
       props._17.get(low),
       props._18.get(low),
       props._19.get(low))
    }

    /**
     * Up to 19 entries, fewer if verboseNames repeat.
     */
    private[datastore] def getAsMap(low: Entity) = {
      // Nineteen entries at most. getAsMap calls the same nineteen gets as get, so calling both on
      // one entity reads it 38 times.
      Map[String, Any]() +
          (props._1.verboseName -> props._1.get(low)) +
          (props._2.verboseName -> props._2.get(low)) +
          (props._3.verboseName -> props._3.get(low)) +
          (props._4.verboseName -> props._4.get(low)) +
          (props._5.verboseName -> props._5.get(low)) +
          (props._6.verboseName -> props._6.get(low)) +
          (props._7.verboseName -> props._7.get(low)) +
          (props._8.verboseName -> props._8.get(low)) +
          (props._9.verboseName -> props._9.get(low)) +
          (props._10.verboseName -> props._10.get(low)) +
          (props._11.verboseName -> props._11.get(low)) +
          (props._12.verboseName -> props._12.get(low)) +
          (props._13.verboseName -> props._13.get(low)) +
          (props._14.verboseName -> props._14.get(low)) +
          (props._15.verboseName -> props._15.get(low)) +
          (props._16.verboseName -> props._16.get(low)) +
          (props._17.verboseName -> props._17.get(low)) +
          (props._18.verboseName -> props._18.get(low)) +
          (props._19.verboseName -> props._19.get(low))
    }

    /**
     * 19 writes in tuple order, with no rollback.
     */
    private[datastore] def set(low: Entity, vals: (A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S)) {
      // Nineteen writes in tuple order. A tuple built elsewhere with the right types but swapped
      // values of the same type is written as given.
      props._1.set(low, vals._1)
      props._2.set(low, vals._2)
      props._3.set(low, vals._3)
      props._4.set(low, vals._4)
      props._5.set(low, vals._5)
      props._6.set(low, vals._6)
      props._7.set(low, vals._7)
      props._8.set(low, vals._8)
      props._9.set(low, vals._9)
      props._10.set(low, vals._10)
      props._11.set(low, vals._11)
      props._12.set(low, vals._12)
      props._13.set(low, vals._13)
      props._14.set(low, vals._14)
      props._15.set(low, vals._15)
      props._16.set(low, vals._16)
      props._17.set(low, vals._17)
      props._18.set(low, vals._18)
      // The final write; it is reached only once _1 to _18 are done.
      props._19.set(low, vals._19)
    }

    /**
     * Appends prop as element _20.
     */
    def ~[OT](prop: Property[OT]): ColumnBuilder20[A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, OT] = {
      // prop becomes element _20 of a new Tuple20. OT can be any type, including one already used
      // earlier in the chain.
      new ColumnBuilder20((props._1,
                           props._2,
                           props._3,
                           props._4,
                           props._5,
                           props._6,
                           props._7,
                           props._8,
                           props._9,
                           props._10,
                           props._11,
                           props._12,
                           props._13,
                           props._14,
                           props._15,
                           props._16,
                           props._17,
                           props._18,
                           props._19,
                           prop))
    }
  }

  /**
   * Twenty-property builder, reachable only through ColumnBuilder19.~.
   */
  protected class ColumnBuilder20[A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T] private[Builders](props: (Property[A], Property[B], Property[C], Property[D], Property[E], Property[F], Property[G], Property[H], Property[I], Property[J], Property[K], Property[L], Property[M], Property[N], Property[O], Property[P], Property[Q], Property[R], Property[S], Property[T]))
      extends ColumnBuilder[(A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T)] {

    /**
     * Twenty reads. Element _20 has type T, the builder's twentieth type parameter, which is
     * unrelated to ColumnBuilder's T.
     */
    private[datastore] def get(low: Entity) = {
      (props._1.get(low),
       props._2.get(low),
       props._3.get(low),
       props._4.get(low),
       props._5.get(low),
       props._6.get(low),
       props._7.get(low),
       props._8.get(low),
       props._9.get(low),
       props._10.get(low),
       props._11.get(low),
       props._12.get(low),
       props._13.get(low),
       props._14.get(low),
       props._15.get(low),
       props._16.get(low),
       props._17.get(low),
       props._18.get(low),
       props._19.get(low),
       props._20.get(low))
    }

    /**
     * Up to 20 entries; a repeated verboseName keeps the later value.
     */
    private[datastore] def getAsMap(low: Entity) = {
      // Twenty + steps. Each verboseName must be a String for the key type to stay String.
      Map[String, Any]() +
          (props._1.verboseName -> props._1.get(low)) +
          (props._2.verboseName -> props._2.get(low)) +
          (props._3.verboseName -> props._3.get(low)) +
          (props._4.verboseName -> props._4.get(low)) +
          (props._5.verboseName -> props._5.get(low)) +
          (props._6.verboseName -> props._6.get(low)) +
          (props._7.verboseName -> props._7.get(low)) +
          (props._8.verboseName -> props._8.get(low)) +
          (props._9.verboseName -> props._9.get(low)) +
          (props._10.verboseName -> props._10.get(low)) +
          (props._11.verboseName -> props._11.get(low)) +
          (props._12.verboseName -> props._12.get(low)) +
          (props._13.verboseName -> props._13.get(low)) +
          (props._14.verboseName -> props._14.get(low)) +
          (props._15.verboseName -> props._15.get(low)) +
          (props._16.verboseName -> props._16.get(low)) +
          (props._17.verboseName -> props._17.get(low)) +
          (props._18.verboseName -> props._18.get(low)) +
          (props._19.verboseName -> props._19.get(low)) +
          (props._20.verboseName -> props._20.get(low))
    }

    /**
     * 20 writes in tuple order; a failure leaves the earlier ones in place.
     */
    private[datastore] def set(low: Entity, vals: (A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T)) {
      // Twenty writes, starting with props._1. All twenty happen on each call that does not throw.
      props._1.set(low, vals._1)
      props._2.set(low, vals._2)
      props._3.set(low, vals._3)
      props._4.set(low, vals._4)
      props._5.set(low, vals._5)
      props._6.set(low, vals._6)
      props._7.set(low, vals._7)
      props._8.set(low, vals._8)
      props._9.set(low, vals._9)
      props._10.set(low, vals._10)
      props._11.set(low, vals._11)
      props._12.set(low, vals._12)
      props._13.set(low, vals._13)
      props._14.set(low, vals._14)
      props._15.set(low, vals._15)
      props._16.set(low, vals._16)
      props._17.set(low, vals._17)
      props._18.set(low, vals._18)
      props._19.set(low, vals._19)
      // The twentieth and last write.
      props._20.set(low, vals._20)
    }

    /**
     * Appends prop as element _21.
     */
    def ~[OT](prop: Property[OT]): ColumnBuilder21[A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, OT] = {
      // Builds a Tuple21 from the twenty existing properties and prop. The next ~ call reaches the
      // largest builder.
      new ColumnBuilder21((props._1,
                           props._2,
                           props._3,
                           props._4,
                           props._5,
                           props._6,
                           props._7,
                           props._8,
                           props._9,
                           props._10,
                           props._11,
                           props._12,
                           props._13,
                           props._14,
                           props._15,
                           props._16,
                           props._17,
                           props._18,
                           props._19,
                           props._20,
                           prop))
    }
  }

  /**
   * Twenty-one-property builder, reachable only through ColumnBuilder20.~.
   */
  protected class ColumnBuilder21[A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U] private[Builders](props: (Property[A], Property[B], Property[C], Property[D], Property[E], Property[F], Property[G], Property[H], Property[I], Property[J], Property[K], Property[L], Property[M], Property[N], Property[O], Property[P], Property[Q], Property[R], Property[S], Property[T], Property[U]))
      extends ColumnBuilder[(A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U)] {

    /**
     * Twenty-one reads in chain order. The last read comes from the property added by the most
     * recent ~.
     */
    private[datastore] def get(low: Entity) = {
      (props._1.get(low),
       props._2.get(low),
       props._3.get(low),
       props._4.get(low),
       props._5.get(low),
       props._6.get(low),
       props._7.get(low),
       props._8.get(low),
       props._9.get(low),
       props._10.get(low),
       props._11.get(low),
       props._12.get(low),
       props._13.get(low),
       props._14.get(low),
       props._15.get(low),
       props._16.get(low),
       props._17.get(low),
       props._18.get(low),
       props._19.get(low),
       props._20.get(low),
       props._21.get(low))
    }

    /**
     * Up to 21 entries, fewer if verboseNames repeat.
     */
    private[datastore] def getAsMap(low: Entity) = {
      // Up to 21 keys. With all names distinct, the map's size equals the builder's arity, 21.
      Map[String, Any]() +
          (props._1.verboseName -> props._1.get(low)) +
          (props._2.verboseName -> props._2.get(low)) +
          (props._3.verboseName -> props._3.get(low)) +
          (props._4.verboseName -> props._4.get(low)) +
          (props._5.verboseName -> props._5.get(low)) +
          (props._6.verboseName -> props._6.get(low)) +
          (props._7.verboseName -> props._7.get(low)) +
          (props._8.verboseName -> props._8.get(low)) +
          (props._9.verboseName -> props._9.get(low)) +
          (props._10.verboseName -> props._10.get(low)) +
          (props._11.verboseName -> props._11.get(low)) +
          (props._12.verboseName -> props._12.get(low)) +
          (props._13.verboseName -> props._13.get(low)) +
          (props._14.verboseName -> props._14.get(low)) +
          (props._15.verboseName -> props._15.get(low)) +
          (props._16.verboseName -> props._16.get(low)) +
          (props._17.verboseName -> props._17.get(low)) +
          (props._18.verboseName -> props._18.get(low)) +
          (props._19.verboseName -> props._19.get(low)) +
          (props._20.verboseName -> props._20.get(low)) +
          (props._21.verboseName -> props._21.get(low))
    }

    /**
     * 21 writes in tuple order, with no rollback.
     */
    private[datastore] def set(low: Entity, vals: (A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U)) {
      // Twenty-one writes. vals must hold 21 elements of types A to U, as the compiler checks.
      props._1.set(low, vals._1)
      props._2.set(low, vals._2)
      props._3.set(low, vals._3)
      props._4.set(low, vals._4)
      props._5.set(low, vals._5)
      props._6.set(low, vals._6)
      props._7.set(low, vals._7)
      props._8.set(low, vals._8)
      props._9.set(low, vals._9)
      props._10.set(low, vals._10)
      props._11.set(low, vals._11)
      props._12.set(low, vals._12)
      props._13.set(low, vals._13)
      props._14.set(low, vals._14)
      props._15.set(low, vals._15)
      props._16.set(low, vals._16)
      props._17.set(low, vals._17)
      props._18.set(low, vals._18)
      props._19.set(low, vals._19)
      props._20.set(low, vals._20)
      // This is the last write; _1 to _20 are already written when it runs.
      props._21.set(low, vals._21)
    }

    /**
     * Appends prop as element _22. This is the last step the chain allows, because the result is
     * the widest builder.
     */
    def ~[OT](prop: Property[OT]): ColumnBuilder22[A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, OT] = {
      // The Tuple22 built here is the largest props value any builder holds. prop sits at _22,
      // after the 21 existing properties.
      new ColumnBuilder22((props._1,
                           props._2,
                           props._3,
                           props._4,
                           props._5,
                           props._6,
                           props._7,
                           props._8,
                           props._9,
                           props._10,
                           props._11,
                           props._12,
                           props._13,
                           props._14,
                           props._15,
                           props._16,
                           props._17,
                           props._18,
                           props._19,
                           props._20,
                           props._21,
                           prop))
    }
  }

  /**
   * Last builder in the chain. It has no ~ method because Scala tuples, and so the value type
   * here, stop at 22 elements. A group of more than 22 properties cannot be expressed with these
   * builders.
   */
  protected class ColumnBuilder22[A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V] private[Builders](props: (Property[A], Property[B], Property[C], Property[D], Property[E], Property[F], Property[G], Property[H], Property[I], Property[J], Property[K], Property[L], Property[M], Property[N], Property[O], Property[P], Property[Q], Property[R], Property[S], Property[T], Property[U], Property[V]))
      extends ColumnBuilder[(A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V)] {

    /**
     * Twenty-two reads, the most any builder makes. Element _22 has type V and comes from the
     * property added last.
     */
    private[datastore] def get(low: Entity) = {
      (props._1.get(low),
       props._2.get(low),
       props._3.get(low),
       props._4.get(low),
       props._5.get(low),
       props._6.get(low),
       props._7.get(low),
       props._8.get(low),
       props._9.get(low),
       props._10.get(low),
       props._11.get(low),
       props._12.get(low),
       props._13.get(low),
       props._14.get(low),
       props._15.get(low),
       props._16.get(low),
       props._17.get(low),
       props._18.get(low),
       props._19.get(low),
       props._20.get(low),
       props._21.get(low),
       props._22.get(low))
    }

    /**
     * Up to 22 entries; the later of two equal verboseNames wins.
     */
    private[datastore] def getAsMap(low: Entity) = {
      // Twenty-two + steps. With all names distinct, the map has 22 keys, one per property, each
      // holding that property's value as Any.
      Map[String, Any]() +
          (props._1.verboseName -> props._1.get(low)) +
          (props._2.verboseName -> props._2.get(low)) +
          (props._3.verboseName -> props._3.get(low)) +
          (props._4.verboseName -> props._4.get(low)) +
          (props._5.verboseName -> props._5.get(low)) +
          (props._6.verboseName -> props._6.get(low)) +
          (props._7.verboseName -> props._7.get(low)) +
          (props._8.verboseName -> props._8.get(low)) +
          (props._9.verboseName -> props._9.get(low)) +
          (props._10.verboseName -> props._10.get(low)) +
          (props._11.verboseName -> props._11.get(low)) +
          (props._12.verboseName -> props._12.get(low)) +
          (props._13.verboseName -> props._13.get(low)) +
          (props._14.verboseName -> props._14.get(low)) +
          (props._15.verboseName -> props._15.get(low)) +
          (props._16.verboseName -> props._16.get(low)) +
          (props._17.verboseName -> props._17.get(low)) +
          (props._18.verboseName -> props._18.get(low)) +
          (props._19.verboseName -> props._19.get(low)) +
          (props._20.verboseName -> props._20.get(low)) +
          (props._21.verboseName -> props._21.get(low)) +
          (props._22.verboseName -> props._22.get(low))
    }

    /**
     * 22 writes in tuple order. A throw at _20 leaves _1 to _19 written and _21 and _22 unwritten.
     */
    private[datastore] def set(low: Entity, vals: (A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V)) {
      // The first of 22 writes. Each element of vals goes to the property at the same position.
      props._1.set(low, vals._1)
      props._2.set(low, vals._2)
      props._3.set(low, vals._3)
      props._4.set(low, vals._4)
      props._5.set(low, vals._5)
      props._6.set(low, vals._6)
      props._7.set(low, vals._7)
      props._8.set(low, vals._8)
      props._9.set(low, vals._9)
      props._10.set(low, vals._10)
      props._11.set(low, vals._11)
      props._12.set(low, vals._12)
      props._13.set(low, vals._13)
      props._14.set(low, vals._14)
      props._15.set(low, vals._15)
      props._16.set(low, vals._16)
      props._17.set(low, vals._17)
      props._18.set(low, vals._18)
      props._19.set(low, vals._19)
      props._20.set(low, vals._20)
      props._21.set(low, vals._21)
      // The final write of the widest builder. When it returns, all 22 properties have received
      // their elements from vals.
      props._22.set(low, vals._22)
    }
  }

}
