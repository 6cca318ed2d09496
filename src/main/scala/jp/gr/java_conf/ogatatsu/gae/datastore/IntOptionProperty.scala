package jp.gr.java_conf.ogatatsu.gae.datastore

/**
 * All factory methods come from SimpleIndexedPropertyCompanion, typed to IntOptionProperty.
 */
protected object IntOptionProperty extends SimpleIndexedPropertyCompanion[IntOptionProperty]
