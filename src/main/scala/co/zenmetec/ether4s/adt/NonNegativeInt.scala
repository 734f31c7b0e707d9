package co.zenmetec.ether4s.adt

import scala.util.Try
import io.circe.{Decoder, HCursor}

/** The non-negative integer, for counts and positions (subtraces, trace addresses).
  *
  * @param value The value which must be non-negative.
  */
case class NonNegativeInt private(value: Int) {
  require(value >= 0)
}

/** [[NonNegativeInt]] companion object. */
object NonNegativeInt {

  /** Construct a [[Try]] of [[NonNegativeInt]]: a Failure for a negative value. */
  def apply(i: Int): Try[NonNegativeInt] =
    Try(new NonNegativeInt(i))

  import co.zenmetec.ether4s.util.CirceHelper._

  /** [[NonNegativeInt]] Circe decoder instance. */
  implicit val nonNegativeIntDecoder: Decoder[NonNegativeInt] =
    (c: HCursor) => c.as[Int].flatMap(NonNegativeInt(_).circefy(c))
}
