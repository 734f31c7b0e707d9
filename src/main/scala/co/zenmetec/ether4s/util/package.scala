package co.zenmetec.ether4s

import cats._, implicits._

import scala.util.Try
import scala.collection.generic.CanBuildFrom
import scala.collection.compat._

import io.circe._

import org.bouncycastle.jcajce.provider.digest.Keccak.Digest256
import org.bouncycastle.util.encoders.{Hex => Codec}

import co.zenmetec.terminology.adjectives.common.Hashed

/** Parsing utils. */
package object util {
  trait CirceHelper {
    /** An idiom to rapidly get a `DecodingFailure` from an `Exception`. */
    implicit class Complainer[A](t: Try[A]) {
      def circefy(c: HCursor): Decoder.Result[A] = t.toEither.leftMap(
        DecodingFailure.fromThrowable(_, c.history)
      )
    }

    implicit class CursorHelper(c: HCursor) {
      /**
       * This is true only for `{}`. Arrays, null and a missing focus all give false.
       */
      def focusEmpty: Boolean = c.focus.
        flatMap(_.asObject) // Try to view as a JSON object...
        .exists(_.isEmpty)
    }

    /**
      * Kick out a nicely packaged `DecodingFailure`.
      * FIXME should this just be DecodingFailure.apply?
      */
    def raiseDecoderError[A](message: String, c: HCursor): Decoder.Result[A] =
      Left(DecodingFailure(message, c.history))

    // FIXME needs to be a partial function for safety.
    def nestedObjectsTo[Key, A, Coll](c: HCursor, fK: String => Try[Key],
      fA: (Decoder.Result[Key], ACursor) => Decoder.Result[A]
    )(implicit cbf: CanBuildFrom[List[A], A, Coll]): Decoder.Result[Coll] =
      // When the focus is not a JSON object, keys is None and this yields an empty collection.
      // Otherwise the first failing entry, in key order, fails the whole decode.
      c.keys.toList.flatMap{_.map{key =>
        // A key that fails to parse is handed to fA as a Left rather than raised here, so fA
        // decides whether to abort.
        fA(fK(key).circefy(c), c.downField(key))
      }}.sequence.map(as => (cbf() ++= as).result())

    // Convenience method for instancing hashed classes.
    implicit def hashedD[A : Decoder]: Decoder[Hashed[A]] =
      c => c.as[A].map(Hashed(_))
  }

  object CirceHelper extends CirceHelper

  object Hex {
    /** Decode, maybe.. */
    def decode(s: String): Try[Array[Byte]] = Try(Codec decode s)

    /** As Hex string; no `0x` prefix! */
    val encode: Array[Byte] => String = b => toHexString(b)

    def toHexString(b: Array[Byte]): String = Codec.toHexString(b)
  }

  object Keccak256 {
    /**
     * A new digest per call keeps concurrent callers from sharing hashing state.
     */
    def apply(bs: Array[Byte]): Array[Byte] = new Digest256 digest bs
  }
}
