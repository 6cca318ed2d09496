package jp.gr.java_conf.ogatatsu.gae.datastore

/**
 * Whether a property is stored indexed (it can then be filtered and sorted) or unindexed.
 * Indexed and Unindexed are each a type, for the `IO <:< Indexed` evidence, and a value of it.
 */
sealed trait IndexOption

sealed trait Indexed extends IndexOption
case object Indexed extends Indexed

sealed trait Unindexed extends IndexOption
case object Unindexed extends Unindexed
