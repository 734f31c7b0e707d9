// The README's example: the library used as a user would, against a node (the stand-in by default).
import cats.Id
import cats.data.NonEmptyList
import co.zenmetec.ether4s.adt.{Address, Wei}
import co.zenmetec.ether4s.adt.parity.StateDiffs.{Born, Changed, Diff}
import co.zenmetec.ether4s.adt.parity.Traces.Actions.{Call, Create}
import co.zenmetec.ether4s.api._
import com.softwaremill.sttp._

object Example {
  def main(args: Array[String]): Unit = {
    // The node URL comes from the first argument, and defaults to a node on localhost:8545.
    val node = args.headOption.getOrElse("http://localhost:8545")
    // Every call below picks up this implicit context. With Id and the id JSON handler, each call
    // returns its value directly and throws on failure.
    implicit val c: Context[Id] = Context(Config(uri"$node", HttpURLConnectionBackend()), id.idJsonHandler)
    println(s"client:  ${eth.web3ClientVersion[Id].info}")
    println(s"block:   ${eth.blockNumber[Id]}")
    // Address gives a Try, so .get throws for a malformed hex string.
    println(s"balance: ${eth.getBalance[Id](Address("0x2222222222222222222222222222222222222222").get, latest)} wei")
    val head = eth.getLatestBlock[Id]
    println(s"latest:  #${head.number.t} ${head.hash} ${head.transactions.map(t => s"${t.from} -> ${t.to} ${t.value.value}")}")
    // A full block holds Transaction objects; the sparse form below holds only their hashes.
    val one = eth.getBlockByNumberFull[Id](1)
    println(s"#1 full:   ${one.hash} ${one.transactions.map(t => s"${t.hash.value} nonce ${t.nonce.value}")}")
    println(s"#1 sparse: ${eth.getBlockByNumberSparse[Id](1).transactions}")
    println(s"by hash:   full #${eth.getBlockByHashFull[Id](one.hash).number.t}, sparse ${eth.getBlockByHashSparse[Id](one.hash).transactions}")
    // Renders a balance diff: a change as "old -> new", a born account as "+amount", and anything
    // else through toString.
    def wei(d: Diff[Wei]) = d match {
      case Changed(from, to) => s"${from.value} -> ${to.value}"
      case Born(w) => s"+${w.value}"
      case other => other.toString
    }
    // Right takes a block number and Left a tag such as latest. Any kind that is not requested
    // comes back as None, hence the getOrElse fallbacks.
    parity.trace_replayBlockTransactions[Id](Right(2), NonEmptyList.of(parity.trace, parity.stateDiff)).foreach { tx =>
      val actions = tx.traces.getOrElse(Nil).map(_.action).map {
        // A result is an Either: Left holds the error message, and Right holds the success, which
        // for a creation includes the new contract's address.
        case a: Call => s"call ${a.from} -> ${a.to} ${a.value.value} ${a.result.fold(_.msg, _ => "ok")}"
        case a: Create => s"create by ${a.from} ${a.result.fold(_.msg, r => s"at ${r.address}")}"
        case a => a.toString
      }
      println(s"replay #2: ${tx.transactionHash.value} $actions")
      tx.stateDiff.getOrElse(Set.empty).foreach(d => println(s"  ${d.a} balance ${wei(d.balance)}"))
    }
  }
}
