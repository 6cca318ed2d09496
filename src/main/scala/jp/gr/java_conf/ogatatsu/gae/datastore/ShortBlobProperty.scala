package jp.gr.java_conf.ogatatsu
package gae.datastore

/**
 * Factory methods come from SimpleIndexedPropertyCompanion.
 */
protected object ShortBlobProperty extends SimpleIndexedPropertyCompanion[ShortBlobProperty]
