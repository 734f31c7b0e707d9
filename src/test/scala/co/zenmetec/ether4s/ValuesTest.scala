/*
 * Tests the value types without a node. It covers NonNegativeBigInt parsing, arithmetic, ordering,
 * byte forms and JSON; Address and Word built from hex or bytes; Wei and Nonce decoded from hex
 * JSON; tag and trace-kind lookup by name; and hex with Keccak-256.
 */
package co.zenmetec.ether4s

import co.zenmetec.ether4s.adt._
import co.zenmetec.ether4s.api._
import co.zenmetec.ether4s.api.parity.{ParityTrace, stateDiff}
import co.zenmetec.ether4s.util.{Hex, Keccak256}
import io.circe.Json
import io.circe.syntax._
import org.junit.Assert._
import org.junit.Test

class ValuesTest {
  /**
   * Test shorthand; .get throws for a negative l, so only non-negative literals are passed to it.
   */
  def nn(l: Long): NonNegativeBigInt = NonNegativeBigInt(l).get

  @Test def nonNegativeBigIntParsesOnlyNonNegativeNumbers(): Unit = {
    assertEquals(BigInt(42), NonNegativeBigInt("42").get.value)
    // A negative number fails with the require's IllegalArgumentException, and a string that is
    // not a number fails with NumberFormatException from parsing.
    assertTrue(NonNegativeBigInt(-1L).failed.get.isInstanceOf[IllegalArgumentException])
    assertTrue(NonNegativeBigInt("4x2").failed.get.isInstanceOf[NumberFormatException])
  }

  @Test def nonNegativeBigIntArithmeticAndOrder(): Unit = {
    assertEquals(nn(8), nn(3) + nn(5))
    assertEquals(nn(15), nn(3) * nn(5))
    assertEquals(nn(21), nn(3) * NonNegativeInt(7).get)
    // Subtraction gives an Option, which is None when the result would drop below zero.
    assertEquals(Some(nn(2)), nn(5) - nn(3))
    assertEquals(None, nn(3) - nn(5))
    // Comparison also works against a plain BigInt.
    assertTrue(nn(3) < nn(5) && nn(5) > BigInt(4))
    assertEquals(List(nn(1), nn(2), nn(3)), List(nn(3), nn(1), nn(2)).sorted)
  }

  @Test def nonNegativeBigIntBytes(): Unit = {
    assertArrayEquals(Array(0xff.toByte), nn(255).bigEndian)
    // bigEndian is minimal: 255 takes one byte and zero takes none. padTo adds leading zeros up to
    // the given length.
    assertArrayEquals(Array[Byte](0, 0, 0xff.toByte), nn(255).bigEndian(padTo = 3))
    assertEquals(0, NonNegativeBigInt.Zero.bigEndian.length)
    assertEquals(nn(255), NonNegativeBigInt.bigEndian(Array(0xff.toByte)))
    // Little-endian bytes 1, 2 read as 1 + 2 × 256 = 513.
    assertEquals(nn(513), NonNegativeBigInt.littleEndian(Array[Byte](1, 2)))
  }

  @Test def nonNegativeNumbersJson(): Unit = {
    assertEquals(Json.fromBigInt(1000), nn(1000).asJson)
    // These are plain JSON numbers, not hex strings.
    assertEquals(Right(nn(1000)), Json.fromInt(1000).as[NonNegativeBigInt])
    assertTrue(Json.fromInt(-1).as[NonNegativeBigInt].isLeft)
    assertTrue(Json.fromInt(-1).as[NonNegativeInt].isLeft)
  }

  @Test def addressAndWordFromHexOrBytes(): Unit = {
    val hex = "0x" + "ab" * 20
    assertEquals(hex, Address(hex).get.toString)
    // The 0x prefix is optional on input, but toString always includes it.
    assertEquals(hex, Address(hex.drop(2)).get.toString)
    assertEquals("ab" * 20, Address(Array.fill(20)(0xab.toByte)).get.toUnprefixedString)
    // A byte array must be 20 bytes for an Address and 32 for a Word; any other length gives a
    // Failure.
    assertTrue(Address(Array.fill(19)(0.toByte)).isFailure)
    assertEquals("0x" + "01" * 32, Word.fromHex("01" * 32).get.toString)
    assertTrue(Word(Array.fill(20)(0.toByte)).isFailure)
    assertEquals(Json.fromString(hex), Address.p(Address(hex).get))
  }

  @Test def addressWordWeiAndNonceFromJson(): Unit = {
    assertEquals("0x" + "ab" * 20, Json.fromString("0x" + "ab" * 20).as[Address].right.get.toString)
    // JSON hex of the wrong length fails: 32 bytes is not an Address, and 20 bytes is not a Word.
    assertTrue(Json.fromString("0x" + "ab" * 32).as[Address].isLeft)
    assertTrue(Json.fromString("0x" + "ab" * 20).as[Word].isLeft)
    // Wei and Nonce decode from hex quantity strings, here 0x3e8 = 1000.
    assertEquals(nn(1000), Json.fromString("0x3e8").as[Wei].right.get.value)
    assertEquals(nn(7), Json.fromString("0x7").as[Nonce].right.get.value)
  }

  @Test def tagsAndTraceKindsByName(): Unit = {
    assertEquals(Some(earliest), BlockTimeTag("earliest"))
    // Name lookups are case-sensitive.
    assertEquals(None, BlockTimeTag("Latest"))
    assertEquals(Some(stateDiff), ParityTrace("stateDiff"))
    assertEquals(None, ParityTrace("StateDiff"))
  }

  @Test def hexAndKeccak256(): Unit = {
    assertArrayEquals(Array[Byte](10, -1), Hex.decode("0aff").get)
    assertEquals("0aff", Hex.encode(Array[Byte](10, -1)))
    assertTrue(Hex.decode("zz").isFailure)
    // The expected value is the Keccak-256 digest of empty input.
    assertEquals("c5d2460186f7233c927e7db2dcc703c0e500b653ca82273b7bfad8045d85a470", Hex.encode(Keccak256(Array.empty)))
  }
}
