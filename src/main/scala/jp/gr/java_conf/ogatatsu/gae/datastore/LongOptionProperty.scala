package jp.gr.java_conf.ogatatsu.gae.datastore

/**
 * All factory methods come from SimpleIndexedPropertyCompanion, typed to LongOptionProperty.
 */
protected object LongOptionProperty extends SimpleIndexedPropertyCompanion[LongOptionProperty]
