package jp.gr.java_conf.ogatatsu.gae.datastore

/**
 * All factory methods come from SimpleIndexedPropertyCompanion, typed to GeoPtOptionProperty.
 */
protected object GeoPtOptionProperty extends SimpleIndexedPropertyCompanion[GeoPtOptionProperty]
