package jp.gr.java_conf.ogatatsu.gae.datastore

/**
 * Uses the indexed companion, the same as DateOptionProperty does.
 */
protected object DateProperty extends SimpleIndexedPropertyCompanion[DateProperty]
