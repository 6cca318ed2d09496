package jp.gr.java_conf.ogatatsu.gae.datastore

/**
 * Uses the indexed companion, matching DoubleProperty and DoubleOptionProperty.
 */
protected object DoubleSeqProperty extends SimpleIndexedPropertyCompanion[DoubleSeqProperty]
