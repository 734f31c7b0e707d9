package co.zenmetec.ether4s
package adt

import cats.instances.either._
import cats.syntax.either._
import cats.syntax.flatMap._
import co.zenmetec.terminology.adjectives.common.Hashed
import io.circe.{Decoder, HCursor}
import util.CirceHelper._
import util.ETHHex

/** ADTs specific to Parity JSON-RPC.
 */
package object parity {

  /** Newtype for the output field of a replayed transaction.
   *
   * A bare `"0x"` decodes to an empty output.
   */
  final class Output(val o: Option[ETHHex[Bytes]]) extends AnyVal
  object Output {

    /** Output decoder.
     */
    implicit lazy val d: Decoder[Output] = (c: HCursor) => {
      // A bare "0x" is matched as a string before hex decoding and becomes None. Every other
      // value, non-strings included, goes through the ETHHex decoder.
      if (c.as[String].exists(_ == "0x")) new Output(None).asRight
      else c.as[ETHHex[Bytes]].map(b => new Output(Some(b)))
    }
  }

  /** A tx which has been replayed.
   *
   * @param output The return value of the executed call.
   * @param transactionHash The hash of the executed transaction.
   * @param stateDiff The state diff, if present. Else `None`.
   * @param traces The traces, if present. Else `None`.
   */
  final case class ReplayedTX(
    output: Output,
    transactionHash: Transaction.Hash,
    stateDiff: Option[Set[StateDiffs.AccountDiff]],
    traces: Option[List[Traces.Trace]]
  )
  object ReplayedTX {

    /** ReplayedTX decoder.
     */
    implicit lazy val dR: Decoder[ReplayedTX] = (c: HCursor) =>
      for {
        out <- c.downField("output").as[Output]
        // Word(x) can reject the decoded bytes. circefy(c) reports that rejection against the
        // enclosing object's cursor before the result is wrapped in Hashed.
        h <- (c.downField("transactionHash").as[ETHHex[Bytes]] >>= (x => Word(x).circefy(c))).map(t => new Hashed(t))
        sd <- c.downField("stateDiff").as[Option[Set[StateDiffs.AccountDiff]]]
        // The JSON field is "trace", not "traces". A missing or null field yields None.
        tr <- c.downField("trace").as[Option[List[Traces.Trace]]]
      } yield ReplayedTX(out, h, sd, tr)
  }
}
