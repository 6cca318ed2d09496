package jp.gr.java_conf.ogatatsu.gae.datastore

/**
 * All factory methods come from SimpleIndexedPropertyCompanion, typed to IntSeqProperty.
 */
protected object IntSeqProperty extends SimpleIndexedPropertyCompanion[IntSeqProperty]
