/*
 * Turns any value into bytes with Java object serialization and back, either plain or passed
 * through a deflate stream. compress feeds serialize's output into a DeflaterOutputStream, and
 * extract reverses it through an InflaterInputStream. deserialize and extract share readObject,
 * which closes its stream whether or not the read succeeds.
 */
package jp.gr.java_conf.ogatatsu.gae.datastore

import java.io.{ ByteArrayInputStream, ByteArrayOutputStream, InputStream, ObjectInputStream, ObjectOutputStream }
import java.util.zip.{ Deflater, DeflaterOutputStream, InflaterInputStream }

/**
 * Java serialization of property values, plain or deflated.
 */
object Util {

  def serialize(value: Any): Array[Byte] = {
    val bytes = new ByteArrayOutputStream
    val out = new ObjectOutputStream(bytes)
    out.writeObject(value)
    // Closing flushes the object stream's buffered bytes into the array before toByteArray reads
    // it.
    out.close()
    bytes.toByteArray
  }

  def deserialize[T](bytes: Array[Byte]): T = readObject[T](new ByteArrayInputStream(bytes))

  /**
   * The serialized value, deflated at level (0 to 9).
   */
  def compress(value: Any, level: Int): Array[Byte] = {
    val bytes = new ByteArrayOutputStream
    val deflater = new Deflater(level)
    val out = new DeflaterOutputStream(bytes, deflater)
    out.write(serialize(value))
    out.close()
    // The Deflater is passed in rather than made by the stream, so close() does not end it; end()
    // frees its native memory here.
    deflater.end()
    bytes.toByteArray
  }

  def extract[T](bytes: Array[Byte]): T = readObject[T](new InflaterInputStream(new ByteArrayInputStream(bytes)))

  private def readObject[T](input: InputStream): T = {
    val in = new ObjectInputStream(input)
    try in.readObject.asInstanceOf[T] finally in.close()
  }
}
