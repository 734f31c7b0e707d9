/*
 * Runs the eth calls against the local test node, whose chain holds blocks 0 to 3. It covers the
 * client version, the head number, balances at tags, the latest block, and blocks fetched by
 * number or by hash in full and sparse form. It also checks the failure for a block past the head.
 */
package co.zenmetec.ether4s

import cats.Id
import co.zenmetec.ether4s.adt.Address
import co.zenmetec.ether4s.api._
import org.junit.Assert._
import org.junit.Test
import TestNode._

/** Jobs 1-6 against the stand-in node's stubs/node/chain.json. */
class EthTest {
  val (a, b, c) = ("0x" + "11" * 20, "0x" + "22" * 20, "0x" + "33" * 20)

  @Test def clientVersion(): Unit =
    assertEquals("StandInNode/v1.0/stubs", eth.web3ClientVersion[Id].info)

  @Test def blockNumber(): Unit =
    assertEquals(BigInt(3), eth.blockNumber[Id])

  @Test def balanceAtTags(): Unit = {
    // 1 ether at genesis; +1 in block 1; creation fee 53000 gwei in block 2; 0.25 ether + 21000 gwei in block 3.
    assertEquals(BigInt("1000000000000000000"), eth.getBalance[Id](Address(b).get, earliest))
    // Worked: 1 + 1 gives 2 ether after block 1. Taking off 53000 gas at 1 gwei leaves 1.999947
    // ether. Taking off 0.25 ether and 21000 gwei then leaves 1.749926 ether.
    assertEquals(BigInt("1749926000000000000"), eth.getBalance[Id](Address(b).get, latest))
  }

  @Test def latestBlockWithTransactions(): Unit = {
    val block = eth.getLatestBlock[Id]
    assertEquals(BigInt(3), block.number.t)
    assertEquals("0x" + "88" * 20, block.miner.toString)
    assertEquals(List((b, Some(c), BigInt("250000000000000000"))),
                 block.transactions.map(t => (t.from.toString, t.to.map(_.toString), t.value.value.value)))
  }

  @Test def blockByNumberFullAndSparse(): Unit = {
    val full = eth.getBlockByNumberFull[Id](2)
    val create = full.transactions.head
    // The creation has no receiver, and its gas field shows the node's fixed 53000 gas for a
    // creation.
    assertEquals((None, "6060604052600080fd", BigInt(53000)), (create.to, util.Hex.encode(create.input.t), create.gas.t))
    assertEquals(List(BigInt(0), BigInt(1)), full.transactions.map(_.transactionIndex.t))
    // Block 2's parentHash must equal block 1's hash, which checks that the blocks are linked by
    // hash.
    assertEquals(eth.getBlockByNumberFull[Id](1).hash.toString, full.parentHash.toString)
    // The sparse and full forms list the same hashes in the same order.
    assertEquals(full.transactions.map(_.hash.value.toString), eth.getBlockByNumberSparse[Id](2).transactions.map(_.toString))
  }

  @Test def blockByHashFullAndSparse(): Unit = {
    val hash = eth.getBlockByNumberSparse[Id](1).hash
    val full = eth.getBlockByHashFull[Id](hash)
    assertEquals((BigInt(1), hash.toString), (full.number.t, full.hash.toString))
    assertEquals(List(a -> BigInt(0), a -> BigInt(1)), full.transactions.map(t => t.from.toString -> t.nonce.value.value))
    assertEquals(full.transactions.map(_.hash.value.toString), eth.getBlockByHashSparse[Id](hash).transactions.map(_.toString))
  }

  @Test def blockBeyondTheHeadFailsToDecode(): Unit =
    // Block 4 is past the head, so the node answers null. Decoding that null as a block fails with
    // DecodingFailure, not with an RPC error.
    assertTrue(failure(eth.getBlockByNumberFull[Id](4)).isInstanceOf[DecodingFailure])
}
