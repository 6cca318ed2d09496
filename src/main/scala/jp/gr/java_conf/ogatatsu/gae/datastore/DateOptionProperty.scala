package jp.gr.java_conf.ogatatsu.gae.datastore

/**
 * Built on the indexed companion, as the other Date companions are.
 */
protected object DateOptionProperty extends SimpleIndexedPropertyCompanion[DateOptionProperty]
