package jp.gr.java_conf.ogatatsu.gae.datastore

/**
 * Uses the indexed companion, the same as BooleanOptionProperty does.
 */
protected object BooleanProperty extends SimpleIndexedPropertyCompanion[BooleanProperty]
