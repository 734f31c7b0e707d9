package co.zenmetec.ether4s
package util

import com.softwaremill.sttp.{Empty, Method, Request, RequestT, ResponseAs, Uri}

object SttpExtensions {

  /** A request with its method and response handling, but no URI yet. */
  case class PartialRequest[T, S](method: Method, request: RequestT[Empty, T, S]) {
    def response[T2](ra: ResponseAs[T2, S]): PartialRequest[T2, S] =
      PartialRequest(method, request.response(ra))
  }

  object syntax {
    implicit class PartialRequestSyntax[T, S](r: RequestT[Empty, T, S]) {
      def post(): PartialRequest[T, S] = PartialRequest(Method.POST, r)
    }
  }

  /** Sends the partial request to `host`. */
  def completeRequest[T, S](r: PartialRequest[T, S], host: Uri): Request[T, S] =
    r.request.method(r.method, host)
}
