/*
 * Exposes Ethereum node JSON-RPC methods as functions generic in an effect F, each needing an
 * implicit Context[F]. Every call builds a POST whose body is a JSON-RPC 2.0 request made of a
 * method name and its parameters, asks for the response decoded as rpc.Response of the result
 * type, and passes it through the context's c.b and c.jh. The public block getters all go through
 * two private helpers, where the full flag picks Block[Transaction] for whole transactions or
 * Block[Word] for hashes only.
 */
package co.zenmetec.ether4s
package api

import cats.syntax.either._
import co.zenmetec.ether4s.adt._
import com.softwaremill.sttp._
import com.softwaremill.sttp.circe._
import io.circe.Decoder
import shapeless.HNil
import util.RpcBody
import util.SttpExtensions.syntax._

import util.Paramable._

object eth {
  /** A node answers quantities as hex strings, e.g. "0x4b7". */
  private implicit val hexBigIntD: Decoder[BigInt] = util.ETHHex.bD.map(_.t)

  def web3ClientVersion[F[_]](implicit c: Context[F]): F[Info] =
    c.jh(c.b(sttp.body(RpcBody.`rpc 2.0`("web3_clientVersion", Nil)).post().response(asJson[rpc.Response[Info]])))

  def blockNumber[F[_]](implicit c: Context[F]): F[BigInt] =
    c.jh(c.b(sttp.body(RpcBody.`rpc 2.0`("eth_blockNumber", Nil)).post().response(asJson[rpc.Response[BigInt]])))

  /**
   * Parameters go in the order eth_getBalance expects: the address first, then the block tag.
   */
  def getBalance[F[_]](a: Address, opt: BlockTimeTag)(implicit c: Context[F]): F[BigInt] =
    c.jh(c.b(sttp.body(RpcBody.`rpc 2.0`("eth_getBalance", a :: opt :: HNil)).post().response(asJson[rpc.Response[BigInt]])))

  /**
   * latest is a tag rather than a hash, so the helper routes it to eth_getBlockByNumber.
   */
  def getLatestBlock[F[_]](implicit c: Context[F]): F[Block[Transaction]] = getBlockByHash(latest.asLeft, true)

  def getBlockByHashFull[F[_]](h: Word)(implicit c: Context[F]): F[Block[Transaction]] = getBlockByHash(h.asRight, true)

  def getBlockByHashSparse[F[_]](h: Word)(implicit c: Context[F]): F[Block[Word]] = getBlockByHash(h.asRight, false)

  def getBlockByNumberFull[F[_]](
    n: BigInt)(implicit c: Context[F]): F[Block[Transaction]] = getBlockByNumber(n, true)

  def getBlockByNumberSparse[F[_]](n: BigInt)(implicit c: Context[F]): F[Block[Word]] = getBlockByNumber(n, false)

  private def getBlockByNumber[F[_], TX](n: BigInt, full: Boolean)(implicit decoder: Decoder[TX], c: Context[F]): F[Block[TX]] = {
    import Block.dW
    c.jh(c.b(sttp.body(RpcBody.`rpc 2.0`("eth_getBlockByNumber", n :: full :: HNil)).post().response(asJson[rpc.Response[Block[TX]]])))
  }

  private def getBlockByHash[F[_], TX](
    h: Either[BlockTimeTag, Word], full: Boolean)(implicit decoder: Decoder[TX], c: Context[F]): F[Block[TX]] = {
    import Block.dW
    // A block tag belongs to eth_getBlockByNumber, a hash to eth_getBlockByHash.
    val method = h.fold(_ => "eth_getBlockByNumber", _ => "eth_getBlockByHash")
    c.jh(c.b(sttp.body(RpcBody.`rpc 2.0`(method, h :: full :: HNil)).post().response(asJson[rpc.Response[Block[TX]]])))
  }
}
