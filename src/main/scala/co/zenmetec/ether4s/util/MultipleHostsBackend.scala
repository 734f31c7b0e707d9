package co.zenmetec.ether4s
package util

import cats.arrow.FunctionK
import cats.data.NonEmptyList
import com.softwaremill.sttp.{Response, SttpBackend, Uri}
import SttpExtensions.{completeRequest, PartialRequest}

/** Sends each request to the hosts in order, through one backend sending in G, and answers in R.
  *
  * The first host whose send succeeds gives the response; a host whose send fails is skipped. When
  * every host fails, the request fails with [[api.MultipleUnderlyingFailures]], each host's error in
  * host order.
  */
case class MultipleHostsBackend[R[_], G[_]](hosts: NonEmptyList[Uri], backend: SttpBackend[G, Nothing], i: FunctionK[G, R]) {
  def apply[T](r: PartialRequest[T, Nothing]): R[Response[T]] = {
    val m = backend.responseMonad
    def send(hs: List[Uri], errors: List[Throwable]): G[Response[T]] = hs match {
      case h :: rest => m.handleError(backend.send(completeRequest(r, h))) { case e => send(rest, e :: errors) }
      case Nil => m.error(api.Failure.injectMultipleFailures(NonEmptyList.fromListUnsafe(errors.reverse)))
    }
    i(send(hosts.toList, Nil))
  }
}
