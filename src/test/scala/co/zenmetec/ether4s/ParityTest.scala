/*
 * Replays blocks of the test chain through trace_replayBlockTransactions and checks the decoded
 * traces and state diffs. It covers block 2's successful creation and its failed call, the latest
 * block's call with traces only, and the RPC error for a block the chain lacks.
 */
package co.zenmetec.ether4s

import cats.Id
import cats.data.NonEmptyList
import co.zenmetec.ether4s.adt.parity.StateDiffs.{Born, Changed, Same}
import co.zenmetec.ether4s.adt.parity.Traces.Actions.{Call, Create}
import co.zenmetec.ether4s.api._
import co.zenmetec.ether4s.api.parity.{stateDiff, trace, trace_replayBlockTransactions}
import org.junit.Assert._
import org.junit.Test
import TestNode._

/** Job 7 against the stand-in node's stubs/node/chain.json. */
class ParityTest {
  @Test def replayWithTracesAndStateDiffs(): Unit = {
    val txs = trace_replayBlockTransactions[Id](Right(2), NonEmptyList.of(trace, stateDiff)).toList
    val hashes = eth.getBlockByNumberSparse[Id](2).transactions.map(_.toString)
    assertEquals(hashes.toSet, txs.map(_.transactionHash.value.toString).toSet)
    // Splits block 2's two transactions by whether the first trace is a creation; the other one is
    // the call whose sender could not pay.
    val (creation, failed) = txs.partition(_.traces.get.head.action.isInstanceOf[Create])
    val create = creation.head.traces.get.head.action.asInstanceOf[Create]
    val contract = create.result.right.get.address.toString
    assertEquals("6060604052600080fd", util.Hex.encode(create.result.right.get.code.t))
    assertEquals(Some("Insufficient balance"), failed.head.traces.get.head.action.asInstanceOf[Call].result.left.toOption.map(_.msg))
    // Maps each changed account to its (before, after) balance, using 0 as "before" for a born
    // account and -1 for both values of an unchanged one.
    def balances(tx: adt.parity.ReplayedTX) = tx.stateDiff.get.map(d => d.a.toString -> (d.balance match {
      case Changed(from, to) => (from.value.value, to.value.value)
      case Born(w) => (BigInt(0), w.value.value)
      case Same() => (BigInt(-1), BigInt(-1))
    })).toMap
    val (creator, miner) = ("0x" + "22" * 20, "0x" + "99" * 20)
    // Worked: the creator pays 53000 gas at 1 gwei, so 2 ether falls to 1.999947 ether. The miner
    // gains the same 53000 gwei, going from 63000 to 116000 gwei. The new contract is born with 0.
    assertEquals(Map(creator -> (BigInt("2000000000000000000"), BigInt("1999947000000000000")),
                     contract -> (BigInt(0), BigInt(0)),
                     miner -> (BigInt("63000000000000"), BigInt("116000000000000"))), balances(creation.head))
    // The failed call raises only its sender's nonce, so only the sender appears, with its balance
    // unchanged (Same).
    assertEquals(Map("0x" + "33" * 20 -> (BigInt(-1), BigInt(-1))), balances(failed.head))
  }

  @Test def replayOfTheLatestBlockWithTracesOnly(): Unit = {
    val tx = trace_replayBlockTransactions[Id](Left(latest), NonEmptyList.of(trace)).head
    val call = tx.traces.get.head.action.asInstanceOf[Call]
    assertEquals(("0x" + "22" * 20, "0x" + "33" * 20, BigInt("250000000000000000")),
                 (call.from.toString, call.to.toString, call.value.value.value))
    // With only "trace" requested, the node sends stateDiff as null, which decodes to None.
    assertTrue(call.result.isRight && tx.stateDiff.isEmpty)
  }

  @Test def replayOfABlockTheChainDoesNotHold(): Unit =
    assertTrue(failure(trace_replayBlockTransactions[Id](Right(4), NonEmptyList.of(trace))).isInstanceOf[RPCFailure])
}
