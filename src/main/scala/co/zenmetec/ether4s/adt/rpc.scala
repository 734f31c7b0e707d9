/*
 * Decodes JSON-RPC response objects with circe into a Response holding id, jsonrpc and either an
 * Error or a typed result, by joining an envelope decoder with an error-or-result choice.
 */
package co.zenmetec.ether4s
package adt

import cats.implicits._
import io.circe.generic.semiauto.deriveDecoder
import io.circe.{Decoder, Json}

object rpc {

  case class Error(code: Int, message: String, data: Option[Json])

  object Error {

    implicit lazy val d: Decoder[Error] = deriveDecoder
  }

  type Result[A] = Either[Error, A]

  case class Response[A](id: String, jsonrpc: String, result: Result[A])

  object Response {

    def resultDecoder[A: Decoder]: Decoder[Result[A]] =
      (c: io.circe.HCursor) => c.downField("result").as[A] map (_.asRight[Error])

    def errorDecoder[A]: Decoder[Result[A]] =
      (c: io.circe.HCursor) => c.downField("error").as[Error] map (_.asLeft[A])

    /**
     * Both fields must be JSON strings, so a numeric id makes the whole response fail to decode.
     */
    def metaDecoder: Decoder[(String, String)] =
      (c: io.circe.HCursor) =>
        for {
          id <- c.downField("id").as[String]
          j  <- c.downField("jsonrpc").as[String]
        } yield id -> j

    // An "error" field is tried first; "result" is only read when it fails
    implicit def d[A: Decoder]: Decoder[Response[A]] =
      // product needs both sides to succeed; when neither field decodes, the failure from the
      // result field is reported.
      metaDecoder.product(errorDecoder[A] or resultDecoder[A]) map {
        case ((id, j), r) => Response(id, j, r)
      }
  }
}
