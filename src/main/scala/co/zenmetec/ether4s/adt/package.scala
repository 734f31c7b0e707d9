package co.zenmetec.ether4s

import java.nio.charset.{Charset, StandardCharsets}

import co.zenmetec.ether4s.util.Hex.{decode, toHexString}
import co.zenmetec.ether4s.util.{CirceHelper, ETHHex, Paramable}
import io.circe.{Decoder, Json}

import scala.util.Try

package object adt {

  type Bytes = Array[Byte]

  /** Human readable info message from the node
    *
    * @param info Info
    */
  case class Info(info: String)
  object Info {
    implicit lazy val d: Decoder[Info] =
      c => c.as[String].map(Info.apply)
  }

  /** Ethereum public address.
    *
    * @param bytes backing byte array of the address.
    */
  case class Address private (bytes: Array[Byte]) {

    /** Hex representation of the address with the `0x` prefix. */
    override def toString: String =
      s"0x$toUnprefixedString"

    /** Hex representation of the address without `0x` prefix.
      *
      * @note does not guard against empty array.
      */
    def toUnprefixedString: String =
      toHexString(bytes)
  }

  object Address {

    /** Standard charset used by Ethereum. */
    val StandardCharset: Charset =
      StandardCharsets.US_ASCII

    /** Number of bytes in an address. */
    val Length = 20

    implicit val d: Decoder[Address] = c => {
      import CirceHelper._
      // Decoding goes through apply, so hex whose byte length is not 20 fails to decode as an
      // Address.
      c.as[ETHHex[Bytes]].flatMap(h => Address(h.t).circefy(c))
    }

    /** Decode address from a hex string.
      *
      * Supports string with `0x` prefix and without.
      */
    def apply(hex: String): Try[Address] =
      // Only a leading lowercase "0x" is stripped, so "0xab..." and "ab..." decode to the same
      // bytes.
      decode(hex.replaceFirst("^0x", "")) flatMap apply

    /** Address constructor with validation. */
    def apply(bytes: Array[Byte]): Try[Address] =
      // A wrong length makes the assert throw, and Try turns that into a Failure. For example, a
      // 19-byte array gives a Failure instead of an Address.
      Try { assert(bytes.length == Length); bytes } map (b => new Address(b))

    /**
     * Params reuse toString, so changing its format changes the JSON sent to the node.
     */
    implicit val p: Paramable.ToParamable[Address] = (s: Address) =>
      Json.fromString(s.toString)
  }

  /** EVM word */
  case class Word private(bytes: Array[Byte]) {
    /** Hex representation of the word with the `0x` prefix. */
    override def toString: String = s"0x$toUnprefixedString"

    /** Hex representation of the word without `0x` prefix.
      *
      * @note does not guard against empty array.
      */
    def toUnprefixedString: String = toHexString(bytes)

  }

  object Word {

    implicit val p: Paramable.ToParamable[Word] = (s: Word) =>
      Json.fromString(s.toString)

    implicit val d: Decoder[Word] = c => {
      import CirceHelper._
      // Same path as Address, but the decoded value must be exactly 32 bytes.
      c.as[ETHHex[Bytes]].flatMap(h => Word(h.t).circefy(c))
    }
    val Length = 32

    def apply(b: Bytes): Try[Word] =
      Try { assert(b.length == Length); new Word(b) }

    /** Construct from hexadecimal string */
    def fromHex(hs: String): Try[Word] = decode(hs.replaceFirst("^0x", "")) flatMap apply

  }

  /**
   * success is true only when status equals 1; any other status counts as failure.
   */
  case class TransactionReceipt(
    transactionHash: Word,
    transactionIndex: BigInt,
    blockHash: Word,
    blockNumber: BigInt,
    cumulativeGasUsed: BigInt,
    gasUsed: BigInt,
    contractAddress: Address,
    status: BigInt,
    from: Address,
    to: Address,
    logs: List[Log],
  ) {

    /** Convenience for checking if the transaction associated with
      * the receipt succeeded.
      */
    def success: Boolean = status == BigInt(1)

  }

  case class Log(
    logIndex: BigInt,
    transactionIndex: BigInt,
    transactionHash: Word,
    blockHash: Word,
    blockNumber: BigInt,
    address: Address,
    data: Bytes,
    topics: List[Word],
    `type`: String,
  )

  /** A representation of an amount of Wei. */
  final class Wei(val value: NonNegativeBigInt) extends AnyVal

  object Wei {
    /**
     * One ether is 10^18 wei.
     */
    final val exponent = 18

    implicit lazy val d: Decoder[Wei] =
      c => c.as[ETHHex[NonNegativeBigInt]].map(h => new Wei(h))
  }

  /** A representation of a nonce. */
  final class Nonce(val value: NonNegativeBigInt) extends AnyVal
  object Nonce {
    implicit lazy val d: Decoder[Nonce] =
      c => c.as[ETHHex[NonNegativeBigInt]].map(h => new Nonce(h))
  }

}
