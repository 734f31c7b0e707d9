/*
 * Checks how each JSON handler and backend reports results and failures. An Id context throws, a
 * Try context returns a Failure and a Future fails. A multiple-hosts backend falls through a dead
 * port to a live one, or gathers every host's error when all are dead.
 */
package co.zenmetec.ether4s

import java.net.ConnectException

import cats.Id
import cats.arrow.FunctionK
import cats.data.NonEmptyList
import cats.instances.try_._
import co.zenmetec.ether4s.api._
import co.zenmetec.ether4s.util.MultipleHostsBackend
import com.softwaremill.sttp._
import org.junit.Assert._
import org.junit.Test
import TestNode._

import scala.concurrent.{Await, Future}
import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.duration._
import scala.util.{Failure => Failed, Success, Try}

/** Jobs 8 and 9: the JSON handlers, the backends and the failures they tell apart. */
class HandlersTest {
  @Test def idHandlerThrowsHttpFailureForANon2xxAnswer(): Unit = {
    // The node answers 404 on any path other than "/", so this context gets an HTTP error instead
    // of a JSON-RPC answer.
    val offRoot: Context[Id] = Context(Config(uri"http://localhost:$port/nope", HttpURLConnectionBackend()), id.idJsonHandler)
    assertEquals(404, failure(eth.blockNumber[Id](offRoot)).asInstanceOf[HttpFailure].rsp.code)
  }

  @Test def futureHandlerOverALiftedBackend(): Unit = {
    // Maps Try to Future; Backend.lift uses it so that the Try backend's results arrive as
    // Futures.
    val toFuture = new FunctionK[Try, Future] { def apply[A](t: Try[A]): Future[A] = Future.fromTry(t) }
    implicit val f: Context[Future] =
      Context(Backend.lift(Config(uri, TryHttpURLConnectionBackend()), toFuture), future.futureJsonHandler)
    assertEquals(BigInt(3), Await.result(eth.blockNumber[Future], 10.seconds))
    // Block 9 is past the head. The node's lookup throws, which it reports as -32602 Invalid
    // params, so the future fails with an RPCFailure carrying that code.
    val failed = Await.ready(parity.trace_replayBlockTransactions[Future](Right(9), NonEmptyList.of(parity.trace)), 10.seconds)
    assertEquals(Some(-32602), failed.value.get.failed.toOption.collect { case RPCFailure(e) => e.code })
  }

  @Test def monadErrorHandlerRaisesInTry(): Unit = {
    def context(u: Uri): Context[Try] =
      Context(Config(u, TryHttpURLConnectionBackend()), monadError.monadErrorJsonHandlerRPC[Try, Throwable])
    assertEquals(Success(BigInt(3)), eth.blockNumber[Try](context(uri)))
    assertTrue(eth.blockNumber[Try](context(uri"http://localhost:$port/nope")) match {
      case Failed(HttpFailure(rsp)) => rsp.code == 404
      case _ => false
    })
  }

  /**
   * Builds an Id context over a MultipleHostsBackend whose hosts are localhost on the given ports,
   * tried in that order. FunctionK.id is used because the backend already answers in Id.
   */
  def hosts(ports: Int*): Context[Id] = Context(
    MultipleHostsBackend(NonEmptyList.fromListUnsafe(ports.toList.map(p => uri"http://localhost:$p")),
                         HttpURLConnectionBackend(), FunctionK.id[Id]),
    id.idJsonHandler)

  @Test def multipleHostsAnswerFromTheFirstThatSends(): Unit =
    // The first host refuses the connection, so the answer comes from the second.
    assertEquals(BigInt(3), eth.blockNumber[Id](hosts(deadPort(), port)))

  @Test def multipleHostsFailWithEachHostsError(): Unit = failure(eth.blockNumber[Id](hosts(deadPort(), deadPort()))) match {
    // Each dead host adds one ConnectException, kept in host order.
    case MultipleUnderlyingFailures(nel) => assertEquals(List(true, true), nel.toList.map(_.isInstanceOf[ConnectException]))
  }
}
