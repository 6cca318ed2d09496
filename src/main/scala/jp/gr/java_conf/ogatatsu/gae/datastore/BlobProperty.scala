package jp.gr.java_conf.ogatatsu.gae.datastore

/**
 * Shares the unindexed companion with the other Blob property companions.
 */
protected object BlobProperty extends SimpleUnindexedPropertyCompanion[BlobProperty]
