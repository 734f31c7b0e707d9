/*
 * Defines the API layer's shared pieces: block tags, a Backend that sends partial sttp requests,
 * the Failure exceptions, and JSON-RPC handlers that unwrap a response into its RPC result. A
 * Context pairs a Backend, which completes and sends a request, with a JsonHandler, which turns
 * F[SttpResponse[A]] into F[A]. Each handler checks the response layers in the same order and
 * reports problems as HttpFailure, DecodingFailure or RPCFailure. Handlers come in MonadError, Id
 * and Future forms, brought into scope by importing from the monadError, id or future object.
 */
package co.zenmetec.ether4s

import cats.arrow.FunctionK
import cats.data.NonEmptyList
import cats.evidence.As
import cats.syntax.applicative._
import cats.syntax.applicativeError._
import cats.syntax.flatMap._
import cats.{Id, MonadError}
import co.zenmetec.ether4s.adt._
import co.zenmetec.ether4s.util.MultipleHostsBackend
import com.softwaremill.sttp.{DeserializationError, Response, SttpBackend, Uri}
import io.circe.Error

import scala.concurrent.{ExecutionContext, Future}

package object api {
  /**
   * The outer Left holds a failed HTTP body, the inner Left a JSON decoding error, and
   * rpc.Response then carries either an RPC error or the result.
   */
  type SttpResponse[A] = Response[Either[DeserializationError[Error], rpc.Response[A]]]

  /** Algebra for specifying `block_param`. */
  sealed trait BlockTimeTag { val tag: String }
  object BlockTimeTag {
    lazy val options = latest :: earliest :: pending :: Nil
    /**
     * Matches on the exact tag text, so apply("latest") gives Some(latest) while "Latest" or any
     * unknown string gives None.
     */
    def apply(s: String): Option[BlockTimeTag] = options.find(_.tag == s)
  }

  /** "The latest mined block" tag. */
  object latest extends BlockTimeTag { final val tag = "latest" }
  /** "The earliest/genesis block" tag. */
  object earliest extends BlockTimeTag { final val tag = "earliest" }
  /** "The pending state/transactions" tag. */
  object pending extends BlockTimeTag { final val tag = "pending" }

  /** The JSON-RPC handler capable of handling JSON-RPC response wrapper. */
  type JsonHandler[F[_]] = FunctionK[
    ({ type Rsp[A] = F[SttpResponse[A]]})#Rsp,
    F
  ]

  /** Wraps the HTTP backend and the JSON-RPC handler. */
  case class Context[F[_]](b: Backend[F], jh: JsonHandler[F])

  sealed trait Backend[F[_]] {
    def apply[T](r: util.SttpExtensions.PartialRequest[T, Nothing]): F[Response[T]]
  }

  object Backend {

    /**
     * Being implicit, this lets a MultipleHostsBackend be passed wherever a Backend is expected;
     * its G parameter is dropped and each request goes straight to mhb.
     */
    implicit def fromMHB[R[_], G[_]](mhb: MultipleHostsBackend[R, G]): Backend[R] = new Backend[R] {
      def apply[T](r: util.SttpExtensions.PartialRequest[T, Nothing]): R[Response[T]] = mhb(r)
    }

    /**
     * Sends the request through the G backend, then converts the resulting G[Response[T]] to F
     * with i.
     */
    def lift[F[_], G[_]](backend: Backend[G], i: FunctionK[G, F]) = new Backend[F] {
      def apply[T](r: util.SttpExtensions.PartialRequest[T, Nothing]): F[Response[T]] = i(backend(r))
    }
  }

  /** JSON-RPC API configuration. */
  case class Config[F[_]](host: Uri, backend: SttpBackend[F, Nothing]) extends Backend[F] {
    def apply[T](r: util.SttpExtensions.PartialRequest[T, Nothing]): F[Response[T]] =
      // completeRequest joins the partial request with host before the sttp backend sends it.
      backend.send(util.SttpExtensions.completeRequest(r, host))
  }

  sealed abstract class Failure(message: String, cause: Option[Throwable])
    extends Exception(message, cause.orNull)

  case class HttpFailure(rsp: Response[_])
    extends Failure(s"HTTP failure code=${rsp.code} ${rsp.statusText} body=${rsp.body}", None)

  case class DecodingFailure(t: Exception)
    extends Failure("Decoding failure", Some(t))

  case class MultipleUnderlyingFailures(nel: NonEmptyList[Throwable])
    extends Failure("Multiple underlying failures", Some(nel.head))

  case class RPCFailure(r: rpc.Error)
    extends Failure(s"RPC Failure occured code=${r.code} with msg=${r.message}", None)

  case object InvalidEncoding extends Failure("invalid encoding", None)

  object Failure {
    implicit def injectMultipleFailures(nel: NonEmptyList[Throwable]): Failure = MultipleUnderlyingFailures(nel)
  }

  /** Straightforward MonadError JSON-RPC algebra. */
  trait MonadErrorInstances {
    /**
     * The type lambda lets F's error type be any T that a Failure widens to through As, such as
     * Throwable.
     */
    implicit def monadErrorJsonHandlerRPC[F[_]: ({ type ME[G[_]] = MonadError[G, T] })#ME, T](implicit
      as: Failure As T
    ): JsonHandler[F] =
      new JsonHandler[F] {
        // Failures are raised inside F rather than thrown, so the caller recovers them through
        // MonadError.
        def apply[A](fa: F[SttpResponse[A]]): F[A] = fa >>= (rsp => rsp.body match {
          case Left(_) => as.coerce(HttpFailure(rsp)).raiseError[F, A]
          case Right(Left(e)) => as.coerce(DecodingFailure(e.error)).raiseError[F, A]
          case Right(Right(rpc.Response(_, _, Left(err)))) => as.coerce(RPCFailure(err)).raiseError[F, A]
          case Right(Right(rpc.Response(_, _, Right(a)))) => a.pure[F]
        })
      }
  }

  object monadError extends MonadErrorInstances

  /** Identity JSON-RPC algebra that throws errors. */
  trait IdInstances {
    implicit def idJsonHandler: JsonHandler[Id] = new JsonHandler[Id] {
      def apply[A](rsp: SttpResponse[A]): Id[A] = rsp.body match {
        // These Failures are thrown at the call site, since Id has no error channel.
        case Left(_) => throw HttpFailure(rsp)
        case Right(Left(e)) => throw DecodingFailure(e.error)
        case Right(Right(rpc.Response(_, _, Left(err)))) => throw RPCFailure(err)
        case Right(Right(rpc.Response(_, _, Right(a)))) => a
      }
    }
  }

  object id extends IdInstances

  /** Future-based JSON-RPC handler instance. */
  trait FutureInstances {
    implicit def futureJsonHandler(implicit ec: ExecutionContext): JsonHandler[Future] = new JsonHandler[Future] {
      // Throwing inside map fails the returned Future with that Failure instead of escaping to the
      // caller.
      def apply[A](frsp: Future[SttpResponse[A]]): Future[A] = frsp.map { rsp =>
        rsp.body match {
          case Left(_) => throw HttpFailure(rsp)
          case Right(Left(e)) => throw DecodingFailure(e.error)
          case Right(Right(rpc.Response(_, _, Left(err)))) => throw RPCFailure(err)
          case Right(Right(rpc.Response(_, _, Right(a)))) => a
        }
      }
    }
  }

  object future extends FutureInstances
}
