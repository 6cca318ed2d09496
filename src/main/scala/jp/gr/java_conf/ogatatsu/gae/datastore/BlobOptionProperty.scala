package jp.gr.java_conf.ogatatsu.gae.datastore

/**
 * Built on the unindexed companion, unlike the Boolean, Date and Double companions.
 */
protected object BlobOptionProperty extends SimpleUnindexedPropertyCompanion[BlobOptionProperty]
