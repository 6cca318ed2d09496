package jp.gr.java_conf.ogatatsu.gae.datastore

/**
 * All factory methods come from SimpleIndexedPropertyCompanion, typed to LongSeqProperty.
 */
protected object LongSeqProperty extends SimpleIndexedPropertyCompanion[LongSeqProperty]
