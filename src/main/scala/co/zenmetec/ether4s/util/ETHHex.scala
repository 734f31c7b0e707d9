package co.zenmetec.ether4s
package util

import adt.{Bytes, NonNegativeBigInt}

import cats.instances.either._
import cats.syntax.flatMap._

import io.circe.Decoder

import scala.util.Try

/** Represents ethereum hex encoding of a value.
  *
  * The conversion between the encoded and decoded representation is done in
  * terms of implicit [[Decoder]] instances being available for the desired
  * type.
 **/
case class ETHHex[T](t: T)
object ETHHex {

  /** Add `.ethHex` method to values for which we want to have an
    * [[ETHHex]].
   **/
  trait Syntax {

    implicit class EthHex[A](a: A) {

      /** Wraps the value into an [[ETHHex]]. */
      def ethHex: ETHHex[A] = ETHHex(a)
    }
  }

  /** Remove potential `0x` prefix. */
  private def clean(s: String): String = s.replaceFirst("^0x", "")

  /** Parse HEX [[String]] representation into [[BigInt]].
    *
    * @throws NumberFormatException if `s` is not a valid HEX number.
   **/
  private def hexToBigInt(s: String): BigInt = BigInt(clean(s), 16)

  /** [[Decoder]] for byte arrays in [[ETHHex]] form. */
  implicit lazy val shD: Decoder[ETHHex[Bytes]] = c =>
    // A non-string JSON value fails here before any hex handling.
    c.as[String] >>= { s =>
      import CirceHelper._

      // Only a leading lowercase "0x" is stripped, so a "0X" prefix reaches Hex.decode unchanged.
      Hex.decode(clean(s)).circefy(c).map(ETHHex(_))
    }

  /** [[Decoder]] for big integers in [[ETHHex]] form. */
  implicit lazy val bD: Decoder[ETHHex[BigInt]] = c =>
    c.as[String] >>= { s =>
      import CirceHelper._

      Try(hexToBigInt(s)).circefy(c).map(ETHHex(_))
    }

  /** [[Decoder]] for non-negative big integers in [[ETHHex]] form.
    *
    * @note
    *   The HEX string is assumed to be an unsigned integer, it is parsed
    *   as such. It is important to notice that this is not standard
    *   two-complement, where the most significant bit denotes the sign of
    *   the value, which means that an hex starting with a char `>= 8` would
    *   get a negative value with that algorithm.
   **/
  implicit lazy val nnBI: Decoder[ETHHex[NonNegativeBigInt]] = c =>
    c.as[String] >>= { s =>
      import CirceHelper._

      // The digits are read as an unsigned magnitude, so "0xff" gives 255, not -1.
      Try(hexToBigInt(s)).flatMap(NonNegativeBigInt(_)).circefy(c).map(ETHHex(_))
    }

  /** Get underlying from [[ETHHex]]. */
  implicit def valueView[T](eth: ETHHex[T]): T = eth.t
}
