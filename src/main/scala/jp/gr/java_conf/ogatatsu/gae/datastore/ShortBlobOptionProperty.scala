package jp.gr.java_conf.ogatatsu
package gae.datastore

/**
 * Factory methods come from SimpleIndexedPropertyCompanion.
 */
protected object ShortBlobOptionProperty extends SimpleIndexedPropertyCompanion[ShortBlobOptionProperty]
