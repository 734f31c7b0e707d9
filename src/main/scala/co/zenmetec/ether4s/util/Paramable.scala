package co.zenmetec.ether4s
package util

import api.BlockTimeTag
import api.parity.ParityTrace
import io.circe.Json
import shapeless.{::, HList, HNil}

/** Positional JSON-RPC params (`Nil`, or an HList of values) as a JSON array. */
trait Paramable[P] {
  def params(p: P): List[Json]
}

object Paramable {

  /** One param as JSON. */
  trait ToParamable[A] {
    def apply(a: A): Json
  }

  implicit val nilP: Paramable[Nil.type] = _ => Nil

  implicit val hnilP: Paramable[HNil] = _ => Nil

  implicit def hconsP[H, T <: HList](implicit h: ToParamable[H], t: Paramable[T]): Paramable[H :: T] =
    p => h(p.head) :: t.params(p.tail)

  /** A quantity goes as hex, e.g. 436 as "0x1b4". */
  implicit val bigIntP: ToParamable[BigInt] = n => Json.fromString("0x" + n.toString(16))

  implicit val booleanP: ToParamable[Boolean] = Json.fromBoolean(_)

  implicit val blockTimeTagP: ToParamable[BlockTimeTag] = t => Json.fromString(t.tag)

  implicit val parityTraceP: ToParamable[ParityTrace] = t => Json.fromString(t.`type`)

  implicit def eitherP[A, B](implicit a: ToParamable[A], b: ToParamable[B]): ToParamable[Either[A, B]] =
    _.fold(a(_), b(_))

  implicit def listP[A](implicit a: ToParamable[A]): ToParamable[List[A]] =
    l => Json.fromValues(l.map(a(_)))
}
