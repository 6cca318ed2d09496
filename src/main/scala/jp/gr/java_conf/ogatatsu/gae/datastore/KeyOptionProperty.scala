package jp.gr.java_conf.ogatatsu.gae.datastore

/**
 * All factory methods come from SimpleIndexedPropertyCompanion, typed to KeyOptionProperty.
 */
protected object KeyOptionProperty extends SimpleIndexedPropertyCompanion[KeyOptionProperty]
