package jp.gr.java_conf.ogatatsu.gae.datastore

/**
 * Uses the indexed companion, matching DateProperty and DateOptionProperty.
 */
protected object DateSeqProperty extends SimpleIndexedPropertyCompanion[DateSeqProperty]
