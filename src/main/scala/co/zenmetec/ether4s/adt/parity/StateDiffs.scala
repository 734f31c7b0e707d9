/*
 * Turns a state-diff JSON into typed per-account changes. Diff[A] tags one value as unchanged,
 * created, removed or changed, and its decoder tries each JSON shape in turn. AccountDiff's
 * decoder walks the top-level object through nestedObjectsTo, parsing each key as an Address and
 * decoding balance, code, nonce and storage with the Diff decoders. Storage entries are decoded
 * the same way, with Word keys read by Word.fromHex.
 */
package co.zenmetec.ether4s.adt.parity

import co.zenmetec.ether4s.util.CirceHelper._
import co.zenmetec.ether4s.adt._
import co.zenmetec.ether4s.util.ETHHex
import io.circe._
import cats.instances.either._
import cats.syntax.either._
import cats.syntax.flatMap._
import cats.syntax.functor._
import scala.collection.breakOut

object StateDiffs {

  sealed trait Diff[A]

  object Diff {

    // Parity marks a diff as "=", {"+": ..}, {"X": ..} / {"-": ..} or {"*": {"from": .., "to": ..}}
    implicit def d[A: Decoder]: Decoder[Diff[A]] =
      // The alternatives are tried in order and the first success wins; for {"*": {"from": x,
      // "to": y}} the first three fail because "=", "+", "X" and "-" are absent, so Changed yields
      // Changed(x, y).
      Same.d[A].widen[Diff[A]] or
        Born.d[A].widen[Diff[A]] or
        Died.d[A].widen[Diff[A]] or
        Changed.d[A].widen[Diff[A]]
  }

  final case class Same[A]() extends Diff[A]

  object Same {

    implicit def d[A]: Decoder[Same[A]] = { c =>
      if (c.as[String].exists(_ == "=") || c.focusEmpty) Same[A]().asRight
      else {
        raiseDecoderError(s"Could not decode as state Same of: ${c.as[String]}",
                          c)
      }
    }
  }

  final case class Born[A]           (         what: A )           extends Diff[A]
  final case class Changed[A]        (         from: A, to: A )    extends Diff[A]
  final case class Died[A]           (         a: A )              extends Diff[A]

  object Born {

    implicit def d[A: Decoder]: Decoder[Born[A]] =
      _.downField("+").as[A] map Born.apply
  }

  object Changed {

    implicit def d[A: Decoder]: Decoder[Changed[A]] = { c =>
      // "to" is read only after "from" decodes, so a bad "from" is the error reported.
      c.downField("*").downField("from").as[A] >>= { from =>
        c.downField("*").downField("to").as[A] map (Changed[A](from, _))
      }
    }
  }

  object Died {

    /**
     * "X" is tried before "-", and both yield the same Died.
     */
    implicit def d[A: Decoder]: Decoder[Died[A]] = dX[A] or dM[A]

    private def dX[A: Decoder]: Decoder[Died[A]] =
      _.downField("X").as[A] map Died.apply

    private def dM[A: Decoder]: Decoder[Died[A]] =
      _.downField("-").as[A] map Died.apply
  }

  final case class AccountDiff(a: Address,
                               balance: Diff[Wei],
                               nonce: Diff[Nonce],
                               storage: Set[Storage],
                               code: Diff[ETHHex[Bytes]])

  object AccountDiff {

    implicit val d: Decoder[Set[AccountDiff]] = { c =>
      nestedObjectsTo(
        c,
        Address(_: String),
        (k: Decoder.Result[Address], ac: ACursor) =>
          for {
            // The steps run in order and stop at the first failure; code is decoded before nonce
            // but is passed in constructor order.
            a <- k
            b <- ac.downField("balance").as[Diff[Wei]]
            code <- ac.downField("code").as[Diff[ETHHex[Bytes]]]
            n <- ac.downField("nonce").as[Diff[Nonce]]
            s <- ac.downField("storage").as[Set[Storage]]
          } yield AccountDiff(a, b, n, s, code)
      )(breakOut)
    }
  }

  final case class Storage(memAddress: Word, diff: Diff[Word])

  object Storage {

    implicit val ssd: Decoder[Set[Storage]] = { c =>
      nestedObjectsTo(
        c,
        Word.fromHex,
        (k: Decoder.Result[Word], ac: ACursor) =>
          k >>= { addr =>
            ac.as[Diff[Word]] map (Storage(addr, _))
          }
      )(breakOut)
    }
  }
}
