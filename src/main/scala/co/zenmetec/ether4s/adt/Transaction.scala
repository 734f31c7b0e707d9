package co.zenmetec.ether4s
package adt

import co.zenmetec.terminology.adjectives.common.Hashed
import io.circe.Decoder
import io.circe.generic.semiauto.deriveDecoder
import util.CirceHelper._
import util.ETHHex

/** A transaction as the node returns it; `to` is None for a contract creation. */
final case class Transaction(
  hash: Transaction.Hash,
  nonce: Nonce,
  blockHash: Word,
  blockNumber: ETHHex[BigInt],
  transactionIndex: ETHHex[BigInt],
  from: Address,
  to: Option[Address],
  value: Wei,
  gasPrice: Wei,
  gas: ETHHex[BigInt],
  input: ETHHex[Bytes],
)

object Transaction {
  type Hash = Hashed[Word]

  implicit lazy val d: Decoder[Transaction] = deriveDecoder
}

/** A block, holding its transactions as objects (TX = Transaction) or as hashes (TX = Word). */
final case class Block[TX](
  number: ETHHex[BigInt],
  hash: Word,
  parentHash: Word,
  miner: Address,
  timestamp: ETHHex[BigInt],
  gasLimit: ETHHex[BigInt],
  gasUsed: ETHHex[BigInt],
  transactions: List[TX],
)

object Block {
  implicit def dW[TX: Decoder]: Decoder[Block[TX]] = deriveDecoder
}
