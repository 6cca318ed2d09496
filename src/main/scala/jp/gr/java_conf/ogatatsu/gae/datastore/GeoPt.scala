/*
 * Lets callers build datastore GeoPt values from latitude and longitude, and take them apart in
 * pattern matches.
 */
package jp.gr.java_conf.ogatatsu.gae.datastore

import com.google.appengine.api.datastore

object GeoPt {
  def apply(latitude: Float, longitude: Float): datastore.GeoPt = {
    new datastore.GeoPt(latitude, longitude)
  }

  def unapply(geoPt: datastore.GeoPt): Option[(Float, Float)] = {
    Some((geoPt.getLatitude, geoPt.getLongitude))
  }
}
