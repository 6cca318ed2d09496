package jp.gr.java_conf.ogatatsu.gae.datastore

/**
 * Uses the indexed companion, the same as DoubleOptionProperty does.
 */
protected object DoubleProperty extends SimpleIndexedPropertyCompanion[DoubleProperty]
