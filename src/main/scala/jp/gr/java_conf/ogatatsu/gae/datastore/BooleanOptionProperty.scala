package jp.gr.java_conf.ogatatsu.gae.datastore

/**
 * Built on the indexed companion; the Blob companions use the unindexed one.
 */
protected object BooleanOptionProperty extends SimpleIndexedPropertyCompanion[BooleanOptionProperty]
