package jp.gr.java_conf.ogatatsu.gae.datastore

/**
 * All factory methods come from SimpleIndexedPropertyCompanion, typed to GeoPtProperty.
 */
protected object GeoPtProperty extends SimpleIndexedPropertyCompanion[GeoPtProperty]
