package jp.gr.java_conf.ogatatsu.gae.datastore

/**
 * All factory methods come from SimpleIndexedPropertyCompanion, typed to LongProperty.
 */
protected object LongProperty extends SimpleIndexedPropertyCompanion[LongProperty]
