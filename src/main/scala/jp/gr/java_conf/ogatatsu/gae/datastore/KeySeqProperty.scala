package jp.gr.java_conf.ogatatsu.gae.datastore

/**
 * All factory methods come from SimpleIndexedPropertyCompanion, typed to KeySeqProperty.
 */
protected object KeySeqProperty extends SimpleIndexedPropertyCompanion[KeySeqProperty]
