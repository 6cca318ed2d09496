package jp.gr.java_conf.ogatatsu.gae.datastore

/**
 * All factory methods come from SimpleIndexedPropertyCompanion, typed to KeyProperty.
 */
protected object KeyProperty extends SimpleIndexedPropertyCompanion[KeyProperty]
