package jp.gr.java_conf.ogatatsu.gae.datastore

/**
 * All factory methods come from SimpleIndexedPropertyCompanion, typed to GeoPtSeqProperty.
 */
protected object GeoPtSeqProperty extends SimpleIndexedPropertyCompanion[GeoPtSeqProperty]
