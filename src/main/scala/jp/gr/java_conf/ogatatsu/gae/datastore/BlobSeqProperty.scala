package jp.gr.java_conf.ogatatsu.gae.datastore

/**
 * Uses the unindexed companion, matching BlobProperty and BlobOptionProperty.
 */
protected object BlobSeqProperty extends SimpleUnindexedPropertyCompanion[BlobSeqProperty]
