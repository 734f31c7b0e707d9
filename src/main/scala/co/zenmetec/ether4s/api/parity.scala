/*
 * Wraps Parity's trace_replayBlockTransactions call, whose trace kinds form a closed set of
 * objects, each carrying the name sent to the node.
 */
package co.zenmetec.ether4s
package api

import cats.data.NonEmptyList
import co.zenmetec.ether4s.adt._
import co.zenmetec.ether4s.adt.parity._
import com.softwaremill.sttp._
import com.softwaremill.sttp.circe._
import shapeless.HNil
import util.RpcBody
import util.SttpExtensions.syntax._

import util.Paramable._

object parity {
  sealed trait ParityTrace {
    val `type`: String
  }

  object trace extends ParityTrace {
    val `type`: String = "trace"
  }

  object vmTrace extends ParityTrace {
    val `type`: String = "vmTrace"
  }

  object stateDiff extends ParityTrace {
    val `type`: String = "stateDiff"
  }

  object ParityTrace {
    lazy val options: List[ParityTrace] = List(trace, vmTrace, stateDiff)
    /**
     * Matches the exact name, so ParityTrace("vmTrace") gives Some(vmTrace), while an unknown or
     * differently cased name gives None.
     */
    def apply(s: String): Option[ParityTrace] =
      options.find(_.`type` == s)
  }

  /**
   * The NonEmptyList means at least one trace kind is always requested, and the block is either a
   * tag or a number.
   */
  def trace_replayBlockTransactions[F[_]](
    bNum: BlockTimeTag Either BigInt,
    traces: NonEmptyList[ParityTrace]
  )(implicit c: Context[F]): F[Set[ReplayedTX]] =
    c.jh(c.b(sttp.body(RpcBody.`rpc 2.0`("trace_replayBlockTransactions", bNum :: traces.toList :: HNil)).post().response(asJson[rpc.Response[Set[ReplayedTX]]])))
}
