package co.zenmetec.ether4s.adt

import scala.util.Try
import scala.language.implicitConversions
import io.circe.{Encoder, Decoder, HCursor}
import io.circe.syntax._

/** THE non-negative big integer.
  *
  * Hash values, addresses are just numbers, some of this numbers are used
  * for arithmetics (gas price, gas limit, value, nonce, etc.).
  *
  * NonNegativeBigInt is THE class used for constructing and transferring and
  * OPERATING on that numbers.
  *
  * NonNegativeBigInt is immutable.
  *
  * @constructor Create a [[NonNegativeBigInt]] from [[scala.math.BigInt]] value.
  * @param bigInt The value which must be non-negative.
  */
case class NonNegativeBigInt private(bigInt: BigInt) extends Ordered[NonNegativeBigInt] {
  // ▒▒▒▒▒▒▒ P R E D I C A T E S ▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒

  // Check if value is legit.
  require(bigInt >= 0) // TODO: Figure out a way to keep it in Try context.

  // ▒▒▒▒▒▒▒ L A Z I E S ▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒

  /** Check if [[NonNegativeBigInt]] is non-zero. */
  lazy val nonZero: Boolean =
    bigInt > 0

  /** Export [[NonNegativeBigInt]] as [[java.lang.String]].
    *
    * @return The decimal representation of the value.
    */
  override lazy val toString: String =
    bigInt.toString()

  // Big endian bytes of the value, with a leading zero sign byte dropped.
  lazy val bigEndian: Bytes = bigInt.toByteArray match {
    // toByteArray is minimal two's complement, so values whose top bit is set get an extra 0x00
    // sign byte, e.g. 255 gives [0x00, 0xFF] and becomes [0xFF]. Zero gives [0x00], so
    // Zero.bigEndian is empty.
    case bs if bs.headOption.contains(0) => bs.tail
    case bs => bs}

  // ▒▒▒▒▒▒▒ M E T H O D S ▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒

  /** Decapsulate [[scala.math.BigInt]] value.
    *
    * @return Decapsulated value.
    */
  def value: BigInt = bigInt

  /** Export [[NonNegativeBigInt]] as big endian array of bytes, zero padded, if needed.
    * Always positive.
    *
    * @param padTo The desired length of the resulting array.
    * @return The big endian representation of the value.
    */
  def bigEndian(padTo: Int): Bytes =
    // If padTo is smaller than the value's length, the fill count is negative and yields no bytes,
    // so the result is neither padded nor truncated.
    Array.fill[Byte](padTo - this.bigEndian.length)(0) ++ this.bigEndian

  /**
   * Products and sums of non-negative values stay non-negative, so these build the instance
   * directly instead of going through the Try constructor.
   */
  def *(o: NonNegativeBigInt): NonNegativeBigInt =
    new NonNegativeBigInt(this.bigInt * o.bigInt)

  def *(o: NonNegativeInt): NonNegativeBigInt =
    new NonNegativeBigInt(this.bigInt * BigInt(o.value))

  def +(o: NonNegativeBigInt): NonNegativeBigInt =
    new NonNegativeBigInt(this.bigInt + o.bigInt)

  def -(o: NonNegativeBigInt): Option[NonNegativeBigInt] =
    // Comparing first keeps the constructor's non-negative check from throwing: underflow returns
    // None, e.g. 3 - 5 is None and 5 - 3 is Some(2).
    if (this < o) None else Some(new NonNegativeBigInt(this.bigInt - o.bigInt))

  // ▒▒▒▒▒▒▒ O R D E R E D ▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒

  /** Perform numerical comparison.
    *
    * @param o The value to compare with.
    * @return '''<0''' iff [[NonNegativeBigInt]] is less than `o`,
    *         '''0'''iff [[NonNegativeBigInt]] is equal to `o`,
    *         '''>0''' iff otherwise.
    */
  override def compare(o: NonNegativeBigInt): Int =
    this.bigInt compare o.bigInt

  // ▒▒▒▒▒▒▒ C O M P A R E   w i t h  <<numeric>> ▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒

  def < (o: BigInt): Boolean = this.bigInt <  o

  def > (o: BigInt): Boolean = this.bigInt >  o

  def >=(o: BigInt): Boolean = this.bigInt >= o

  def <=(o: BigInt): Boolean = this.bigInt <= o

  def ==(o: BigInt): Boolean = this.bigInt == o
}

// ▒▒▒▒▒▒▒ S I N G L E T O N S ▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒

/** [[NonNegativeBigInt]] companion object. */
object NonNegativeBigInt {

  // ▒▒▒▒▒▒▒ C O N S T A N T S ▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒

  /** [[NonNegativeBigInt]] zero. */
  final val Zero = new NonNegativeBigInt(0)

  /** [[NonNegativeBigInt]] one. */
  final val One = new NonNegativeBigInt(1)

  // ▒▒▒▒▒▒▒ C O N S T R U C T O R s ▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒

  /** Construct a [[Try]] of [[NonNegativeBigInt]] from
    * [[scala.math.BigInt]] value.
    *
    * @param bi [[scala.math.BigInt]] instance.
    * @return '''[[scala.util.Success]]''' '''of''' [[NonNegativeBigInt]]
    *         instance if `bi` is non-negative,
    *         '''[[scala.util.Failure]]''' '''of''' [[java.lang.IllegalArgumentException]]
    *         otherwise.
    */
  def apply(bi: BigInt): Try[NonNegativeBigInt] =
    // Try catches the IllegalArgumentException thrown by the constructor's require on a negative
    // value.
    Try(new NonNegativeBigInt(bi))

  /** Construct [[NonNegativeBigInt]] from a decimal string.
    *
    * @param s '''String''' containing the decimal number.
    * @return '''[[scala.util.Success]]''' '''of''' [[NonNegativeBigInt]]
    *         instance if `s` is non-negative,
    *         '''[[scala.util.Failure]]''' '''of''' [[java.lang.IllegalArgumentException]]
    *         '''or''' [[java.lang.NumberFormatException]]
    *         otherwise.
    */
  def apply(s: String): Try[NonNegativeBigInt] =
    // Parse failures surface as NumberFormatException; a parsed negative number fails later with
    // IllegalArgumentException.
    Try(BigInt(s)).flatMap(apply)

  /** Construct [[NonNegativeBigInt]] from [[scala.Long]].
    *
    * @param l [[scala.Long]]
    * @return '''[[scala.util.Success]]''' '''of''' [[NonNegativeBigInt]]
    *         instance if `l` is non-negative,
    *         '''[[scala.util.Failure]]''' '''of''' [[java.lang.IllegalArgumentException]]
    *         otherwise.
    */
  def apply(l: Long): Try[NonNegativeBigInt] =
    Try(BigInt(l)).flatMap(apply)

  /** Construct [[NonNegativeBigInt]] from big endian array of bytes.
    *
    * Always positive.
    *
    * @param bs
    * @return [[NonNegativeBigInt]]
    */
  def bigEndian(bs: Bytes): NonNegativeBigInt =
    // The prepended zero byte keeps a set top bit from being read as a sign, so [0xFF] gives 255,
    // not -1. Empty input maps to zero because BigInt rejects a zero-length array.
    new NonNegativeBigInt(if (bs.nonEmpty) BigInt(0.toByte +: bs) else 0)

  /** Construct [[NonNegativeBigInt]] from little endian array of bytes.
    *
    * Always positive.
    *
    * @param bs
    * @return [[NonNegativeBigInt]]
    */
  def littleEndian(bs: Bytes): NonNegativeBigInt =
    // Reversing turns little endian into big endian, e.g. [0x01, 0x02] is 0x0201 = 513.
    NonNegativeBigInt.bigEndian(bs.reverse)

  // ▒▒▒▒▒▒▒ I M P L I C I T S ▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒

  /** [[NonNegativeBigInt]] shall be viewed as [[scala.math.BigInt]]
    *
    * @param ubi
    * @return [[scala.math.BigInt]]
    */
  implicit def viewAsBigInt(ubi: NonNegativeBigInt): BigInt = ubi.bigInt

  // ▒▒▒▒▒▒▒ O R D E R E D ▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒

  /** Ordering instance */
  implicit val ordering: Ordering[NonNegativeBigInt] =
    // Orders by the wrapped value, matching compare.
    Ordering.by(_.bigInt)

  // ▒▒▒▒▒▒▒ C I R C E ▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒▒

  import co.zenmetec.ether4s.util.CirceHelper._

  /** [[NonNegativeBigInt]] Circe encoder instance. */
  implicit val nonNegativeBigIntEncoder: Encoder[NonNegativeBigInt] =
    (a: NonNegativeBigInt) => a.bigInt.asJson

  /** [[NonNegativeBigInt]] Circe decoder instance. */
  implicit val nonNegativeBigIntDecoder: Decoder[NonNegativeBigInt] =
    (c: HCursor) => c.as[BigInt].flatMap(NonNegativeBigInt(_).circefy(c))
}
