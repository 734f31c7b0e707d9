// Stand-in Ethereum node, for the tests and the README's example: a real node is a host program that
// can't be had here. It runs no EVM. Every answer is computed from a chain file (genesis balances,
// then blocks, each a miner and its transactions): a call moves value, a creation gives the new
// account its input as code, a fixed gas times gasPrice goes from the sender to the miner, and a
// transaction whose sender can't pay moves nothing but its sender's nonce. It answers JSON-RPC 2.0
// POSTs on "/" (other paths: HTTP 404).
package stubs

import java.net.InetSocketAddress
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.{Files, Paths}

import com.sun.net.httpserver.{HttpExchange, HttpServer}
import io.circe.Json
import io.circe.generic.auto._
import io.circe.parser.{decode, parse}
import org.bouncycastle.jcajce.provider.digest.Keccak
import org.bouncycastle.util.encoders.Hex

import scala.util.Try

object StandInNode {
  case class TxIn(from: String, to: Option[String], value: BigInt, gasPrice: BigInt, input: String)
  case class BlockIn(miner: String, transactions: List[TxIn])
  case class ChainIn(genesis: Map[String, BigInt], blocks: List[BlockIn])

  case class Account(balance: BigInt, nonce: BigInt, code: String)
  type State = Map[String, Account]
  val Empty = Account(0, 0, "0x")

  /** A run transaction: `target` is the receiver or the created contract. */
  case class Tx(hash: String, nonce: BigInt, from: String, to: Option[String], target: String, value: BigInt,
                gasPrice: BigInt, gas: BigInt, input: String, ok: Boolean, pre: State, post: State)
  case class Blk(number: Int, hash: String, parentHash: String, miner: String, txs: List[Tx], state: State)

  def keccak(fields: Any*): String =
    "0x" + Hex.toHexString(new Keccak.Digest256().digest(fields.mkString("|").getBytes(UTF_8)))

  def run(pre: State, miner: String, t: TxIn): Tx = {
    val from = t.from.toLowerCase
    val sender = pre.getOrElse(from, Empty)
    val gas = BigInt(if (t.to.isEmpty) 53000 else 21000)
    val fee = gas * t.gasPrice
    // The contract address is a Keccak-256 of the sender and nonce joined as text, whereas
    // Ethereum hashes their RLP encoding. Transaction and block hashes below are formed the same
    // way, not from RLP.
    val target = t.to.fold("0x" + keccak(from, sender.nonce).takeRight(40))(_.toLowerCase)
    val ok = sender.balance >= t.value + fee
    def add(s: State, a: String, v: BigInt) = { val x = s.getOrElse(a, Empty); s.updated(a, x.copy(balance = x.balance + v)) }
    val bumped = pre.updated(from, sender.copy(nonce = sender.nonce + 1))
    val post =
      // A sender that can't pay still has its transaction included and its nonce raised, whereas a
      // real Ethereum node refuses such a transaction.
      if (!ok) bumped
      else {
        val moved = add(add(bumped, from, -t.value - fee), target, t.value)
        val coded = if (t.to.isEmpty) moved.updated(target, moved(target).copy(code = t.input)) else moved
        // The miner gets only the fees and no block reward is added, unlike a mined Ethereum
        // block.
        add(coded, miner, fee)
      }
    val hash = keccak(from, t.to, t.value, t.gasPrice, t.input, sender.nonce)
    Tx(hash, sender.nonce, from, t.to.map(_.toLowerCase), target, t.value, t.gasPrice, gas, t.input, ok, pre, post)
  }

  def load(chainFile: String): Vector[Blk] = {
    val chain = decode[ChainIn](new String(Files.readAllBytes(Paths.get(chainFile)), UTF_8)).fold(throw _, identity)
    val genesis = Blk(0, keccak("genesis"), "0x" + "0" * 64, "0x" + "0" * 40, Nil,
                      chain.genesis.map { case (a, b) => a.toLowerCase -> Empty.copy(balance = b) })
    chain.blocks.foldLeft(Vector(genesis)) { (done, b) =>
      val miner = b.miner.toLowerCase
      val (txs, state) = b.transactions.foldLeft((List.empty[Tx], done.last.state)) { case ((ts, pre), t) =>
        val tx = run(pre, miner, t)
        (ts :+ tx, tx.post)
      }
      val parent = done.last.hash
      done :+ Blk(done.size, keccak(parent, done.size, miner, txs.map(_.hash)), parent, miner, txs, state)
    }
  }

  def s(v: String): Json = Json.fromString(v)
  def q(n: BigInt): Json = s("0x" + n.toString(16))

  def txJson(b: Blk, i: Int, t: Tx): Json = Json.obj(
    "hash" -> s(t.hash), "nonce" -> q(t.nonce), "blockHash" -> s(b.hash), "blockNumber" -> q(b.number),
    "transactionIndex" -> q(i), "from" -> s(t.from), "to" -> t.to.fold(Json.Null)(s), "value" -> q(t.value),
    "gasPrice" -> q(t.gasPrice), "gas" -> q(t.gas), "input" -> s(t.input))

  def blockJson(b: Blk, full: Boolean): Json = Json.obj(
    "number" -> q(b.number), "hash" -> s(b.hash), "parentHash" -> s(b.parentHash), "miner" -> s(b.miner),
    "timestamp" -> q(1500000000 + 15 * b.number), "gasLimit" -> q(8000000),
    "gasUsed" -> q(b.txs.filter(_.ok).map(_.gas).sum),
    "transactions" -> Json.fromValues(b.txs.zipWithIndex.map { case (t, i) => if (full) txJson(b, i, t) else s(t.hash) }))

  def traceJson(t: Tx): Json = {
    val (kind, action, result) = t.to match {
      case Some(to) => ("call",
        Json.obj("callType" -> s("call"), "from" -> s(t.from), "gas" -> q(t.gas), "input" -> s(t.input),
                 "to" -> s(to), "value" -> q(t.value)),
        Json.obj("gasUsed" -> q(t.gas), "output" -> s("0x")))
      case None => ("create",
        Json.obj("from" -> s(t.from), "gas" -> q(t.gas), "init" -> s(t.input), "value" -> q(t.value)),
        Json.obj("address" -> s(t.target), "code" -> s(t.input), "gasUsed" -> q(t.gas)))
    }
    Json.obj("action" -> action, if (t.ok) "result" -> result else "error" -> s("Insufficient balance"),
             "subtraces" -> Json.fromInt(0), "traceAddress" -> Json.arr(), "type" -> s(kind))
  }

  /** The account fields that a state diff covers, besides an empty storage. */
  val fields = List[(String, Account => Json)]("balance" -> (x => q(x.balance)), "nonce" -> (x => q(x.nonce)),
                                               "code" -> (x => s(x.code)))

  /** Parity's state diff: "=", {"+": new} or {"*": {"from": old, "to": new}} per field. */
  def diff(old: Option[Account], now: Account): Json = Json.fromFields(fields.map { case (name, f) =>
    name -> old.fold(Json.obj("+" -> f(now))) { o =>
      if (f(o) == f(now)) s("=") else Json.obj("*" -> Json.obj("from" -> f(o), "to" -> f(now)))
    }
  } :+ ("storage" -> Json.obj()))

  def stateDiffJson(b: Blk, t: Tx): Json = Json.fromFields(List(t.from, t.target, b.miner).distinct.flatMap { a =>
    t.post.get(a).filterNot(t.pre.get(a).contains).map(now => a -> diff(t.pre.get(a), now))
  })

  def replayJson(b: Blk, t: Tx, kinds: Seq[String]): Json = Json.obj(
    "output" -> s(if (t.ok && t.to.isEmpty) t.input else "0x"),
    "transactionHash" -> s(t.hash),
    "trace" -> (if (kinds.contains("trace")) Json.arr(traceJson(t)) else Json.Null),
    "stateDiff" -> (if (kinds.contains("stateDiff")) stateDiffJson(b, t) else Json.Null),
    "vmTrace" -> Json.Null)

  /** Answers one call: a result, or an error's code and message. Params of a wrong shape throw. */
  def answer(blocks: Vector[Blk], method: String, p: Vector[Json]): Either[(Int, String), Json] = {
    def blockAt(j: Json): Option[Blk] = j.asString.get match {
      // "pending" answers as the latest block, because there is no pool of waiting transactions.
      case "latest" | "pending" => Some(blocks.last)
      case "earliest" => Some(blocks.head)
      case h => val n = BigInt(h.stripPrefix("0x"), 16); if (n < blocks.size) Some(blocks(n.toInt)) else None
    }
    def hex(j: Json, bytes: Int): String = j.asString.map(_.toLowerCase).filter(_.matches(s"0x[0-9a-f]{${2 * bytes}}")).get
    method match {
      case "web3_clientVersion" => Right(s("StandInNode/v1.0/stubs"))
      case "eth_blockNumber" => Right(q(blocks.size - 1))
      case "eth_getBalance" => Right(q(blockAt(p(1)).get.state.getOrElse(hex(p(0), 20), Empty).balance))
      case "eth_getBlockByNumber" => Right(blockAt(p(0)).fold(Json.Null)(blockJson(_, p(1).asBoolean.get)))
      case "eth_getBlockByHash" =>
        val h = hex(p(0), 32)
        Right(blocks.find(_.hash == h).fold(Json.Null)(blockJson(_, p(1).asBoolean.get)))
      case "trace_replayBlockTransactions" =>
        val (b, kinds) = (blockAt(p(0)).get, p(1).asArray.get.map(_.asString.get))
        Right(Json.fromValues(b.txs.map(replayJson(b, _, kinds))))
      case _ => Left(-32601 -> "Method not found")
    }
  }

  def respond(blocks: Vector[Blk], body: String): String = {
    // JSON-RPC 2.0 allows a batch as a JSON array of calls. Such an array has no "method" here, so
    // it gets a single -32600 error instead of one answer per call.
    val c = parse(body).getOrElse(Json.Null).hcursor
    val out = c.get[String]("method").fold(
      _ => Left(-32600 -> "Invalid request"),
      m => Try(answer(blocks, m, c.get[Vector[Json]]("params").getOrElse(Vector.empty))).getOrElse(Left(-32602 -> "Invalid params")))
    val (key, value) = out.fold({ case (code, msg) => "error" -> Json.obj("code" -> Json.fromInt(code), "message" -> s(msg)) }, "result" -> _)
    Json.obj("jsonrpc" -> s("2.0"), "id" -> c.downField("id").focus.getOrElse(Json.Null), key -> value).noSpaces
  }

  /** Starts the node on localhost:port (0: a free port, see getAddress.getPort). */
  def start(chainFile: String, port: Int): HttpServer = {
    val blocks = load(chainFile)
    val server = HttpServer.create(new InetSocketAddress("localhost", port), 0)
    server.createContext("/", (ex: HttpExchange) => {
      val (code, body) =
        if (ex.getRequestURI.getPath != "/" || ex.getRequestMethod != "POST") (404, "Not found")
        else (200, respond(blocks, new String(ex.getRequestBody.readAllBytes(), UTF_8)))
      val bytes = body.getBytes(UTF_8)
      ex.getResponseHeaders.set("Content-Type", "application/json")
      ex.sendResponseHeaders(code, bytes.length)
      ex.getResponseBody.write(bytes)
      ex.close()
    })
    server.start()
    server
  }

  def main(args: Array[String]): Unit = {
    val server = start(args(0), args(1).toInt)
    println(s"Stand-in node on http://localhost:${server.getAddress.getPort} with ${args(0)}")
  }
}
