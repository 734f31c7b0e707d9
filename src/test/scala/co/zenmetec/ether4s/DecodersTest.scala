/*
 * Checks Circe decoders against small JSON snippets: RPC responses that carry a result or an
 * error, bare and filled outputs, Parity suicide traces with the trace types and counts they
 * reject, and state diffs for removed values and storage slots.
 */
package co.zenmetec.ether4s

import co.zenmetec.ether4s.adt.{Wei, rpc}
import co.zenmetec.ether4s.adt.parity.Output
import co.zenmetec.ether4s.adt.parity.StateDiffs._
import co.zenmetec.ether4s.adt.parity.Traces.Actions.Suicide
import co.zenmetec.ether4s.adt.parity.Traces.Trace
import io.circe.Decoder
import io.circe.parser.decode
import org.junit.Assert._
import org.junit.Test

class DecodersTest {
  /**
   * Lets the test JSON be written with single quotes, which are swapped for double quotes before
   * decoding.
   */
  def d[A: Decoder](json: String): Either[io.circe.Error, A] = decode[A](json.replace('\'', '"'))

  @Test def rpcResponseWithErrorOrResult(): Unit = {
    assertEquals(Right(rpc.Response("1", "2.0", Right(5))), d[rpc.Response[Int]]("{'id':'1','jsonrpc':'2.0','result':5}"))
    assertEquals(Right(rpc.Response("1", "2.0", Left(rpc.Error(-32601, "no", None)))),
                 d[rpc.Response[Int]]("{'id':'1','jsonrpc':'2.0','error':{'code':-32601,'message':'no'}}"))
    // A numeric id is rejected, because the response's id decodes only as a string.
    assertTrue(d[rpc.Response[Int]]("{'id':1,'jsonrpc':'2.0','result':5}").isLeft)
  }

  @Test def outputOfBareHexIsEmpty(): Unit = {
    // "0x" with no digits decodes to None, not to an empty byte array.
    assertEquals(None, d[Output]("'0x'").right.get.o)
    assertArrayEquals(Array[Byte](1, 2), d[Output]("'0x0102'").right.get.o.get.t)
  }

  val trace = "{'action':{'address':'0x%s','balance':'0x10','refundAddress':'0x%s'},'subtraces':%s,'traceAddress':[],'type':'%s'}"

  @Test def suicideTracesAndRejectedTraces(): Unit = {
    val suicide = d[Trace](trace.format("11" * 20, "22" * 20, 0, "suicide")).right.get.action.asInstanceOf[Suicide]
    assertEquals("0x" + "22" * 20, suicide.refundAddress.toString)
    assertEquals(BigInt(16), suicide.balance.value.value)
    // With "reward" as the type, the same action no longer decodes.
    assertTrue(d[Trace](trace.format("11" * 20, "22" * 20, 0, "reward")).isLeft)
    // A negative subtrace count fails through NonNegativeInt's decoder.
    assertTrue(d[Trace](trace.format("11" * 20, "22" * 20, -1, "suicide")).isLeft)
  }

  @Test def diffsOfRemovedValuesAndStorage(): Unit = {
    assertEquals(BigInt(5), d[Diff[Wei]]("{'-':'0x5'}").right.get.asInstanceOf[Died[Wei]].a.value.value)
    // Both "-" and "X" keys decode to Died, which keeps the removed value.
    assertEquals(BigInt(6), d[Diff[Wei]]("{'X':'0x6'}").right.get.asInstanceOf[Died[Wei]].a.value.value)
    val storage = d[Set[Storage]](s"{'0x${"00" * 31}01':{'*':{'from':'0x${"00" * 32}','to':'0x${"00" * 31}07'}}}").right.get
    assertEquals(List("0x" + "00" * 31 + "01"), storage.toList.map(_.memAddress.toString))
    val Changed(from, to) = storage.head.diff
    assertEquals(("0x" + "00" * 32, "0x" + "00" * 31 + "07"), (from.toString, to.toString))
    // An entry with a one-byte slot key and a bare "=" diff must fail to decode.
    assertTrue(d[Set[Storage]]("{'0x01':'='}").isLeft)
  }
}
