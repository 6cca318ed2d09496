package jp.gr.java_conf.ogatatsu.gae.datastore

/**
 * All factory methods come from SimpleIndexedPropertyCompanion, typed to IntProperty.
 */
protected object IntProperty extends SimpleIndexedPropertyCompanion[IntProperty]
