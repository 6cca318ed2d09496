package jp.gr.java_conf.ogatatsu.gae.datastore

/**
 * Built on the indexed companion, as the other Double companions are.
 */
protected object DoubleOptionProperty extends SimpleIndexedPropertyCompanion[DoubleOptionProperty]
