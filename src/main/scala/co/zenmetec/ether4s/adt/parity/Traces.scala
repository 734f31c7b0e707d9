/*
 * Decodes JSON execution traces into Trace values with circe. The Trace decoder reads subtraces,
 * traceAddress and type itself, and passes the same root cursor to Action.d, which picks Call,
 * Create or Suicide by the "type" field. Call and Create read their inputs from the nested
 * "action" object and their outcome from the root: an "error" string becomes Left, and a "result"
 * object becomes Right.
 */
package co.zenmetec.ether4s
package adt.parity

import io.circe._
import io.circe.generic.semiauto._

import adt._
import util.ETHHex
import util.CirceHelper.raiseDecoderError

object Traces {

  final case class Trace(
    action: Actions.Action,
    subtraces: NonNegativeInt,
    traceAddress: List[NonNegativeInt],
    `type`: String
  )
  object Trace {
    /**
     * The whole trace cursor is given to the Action decoder rather than its "action" field,
     * because action decoders also read the sibling "result" or "error" at the root.
     */
    implicit lazy val d: Decoder[Trace] =
      Decoder.instance { c =>
        for {
          a  <- c.as[Actions.Action]
          st <- c.downField("subtraces").as[NonNegativeInt]
          ta <- c.downField("traceAddress").as[List[NonNegativeInt]]
          t  <- c.downField("type").as[String]
        } yield Trace(a, st, ta, t)
      }
  }

  object Actions {
    /**
     * Left holds an Error decoded from the "error" field, and Right holds the decoded success
     * result.
     */
    type ActionResult[Result] =  Either[Error, Result]

    final case class Error(msg: String)
    object Error {
      implicit lazy val d: Decoder[Error] =
        // Fails when "error" is missing or not a string, which lets the either combinator fall
        // through to the result decoder.
        Decoder.instance { _.downField("error").as[String].map(Error(_)) }
    }

    sealed trait Action
    object Action {
      // picks the concrete action decoder by the trace's "type" field
      implicit lazy val d: Decoder[Action] = Decoder.instance { c =>
        c.downField("type").as[String].flatMap {
          case "call"    => Call.d(c)
          case "create"  => Create.d(c)
          case "suicide" => Suicide.d(c)
          case rest      => raiseDecoderError(s"Unknown action type $rest ", c)
        }
      }
    }

    final case class Suicide(address: Address, balance: Wei, refundAddress: Address) extends Action
    object Suicide {
      implicit lazy val d: Decoder[Suicide] =
        // Only the "action" object is read, so any "result" or "error" beside it is ignored for
        // this type.
        Decoder.instance { _.downField("action").as(deriveDecoder[Suicide]) }
    }

    case class Call(
      callType: String,
      from: Address,
      gas: ETHHex[NonNegativeBigInt],
      input: ETHHex[Bytes],
      to: Address,
      value: Wei,
      result: ActionResult[Call.Result]
    ) extends Action

    object Call {
      final case class Result(gasUsed: ETHHex[NonNegativeBigInt], output: Output)
      object Result {
        implicit lazy val rd: Decoder[Result] =
          Decoder.instance { _.downField("result").as(deriveDecoder[Result]) }

        // a failed action carries an "error" field instead of a "result"
        implicit lazy val d: Decoder[ActionResult[Result]] =
          // Error.d is tried first and its success is wrapped as Left; only if it fails is rd
          // tried, wrapping its success as Right. A trace carrying both fields therefore decodes
          // as Left.
          Error.d either rd
      }

      implicit lazy val d: Decoder[Call] =
        Decoder.instance { root =>
          for {
            // The first missing or malformed field stops the comprehension with that failure,
            // before the result is looked at.
            callType <- root.downField("action").downField("callType").as[String]
            from     <- root.downField("action").downField("from").as[Address]
            gas      <- root.downField("action").downField("gas").as[ETHHex[NonNegativeBigInt]]
            input    <- root.downField("action").downField("input").as[ETHHex[Bytes]]
            to       <- root.downField("action").downField("to").as[Address]
            value    <- root.downField("action").downField("value").as[Wei]
            result   <- root.as[ActionResult[Result]]
          } yield Call(callType, from, gas, input, to, value, result)
        }
    }

    case class Create(
      from: Address,
      gas: ETHHex[NonNegativeBigInt],
      init: ETHHex[Bytes],
      value: Wei,
      result: ActionResult[Create.Result]
    ) extends Action

    object Create {
      final case class Result(address: Address, code: ETHHex[Bytes], gasUsed: ETHHex[NonNegativeBigInt])
      object Result {
        implicit lazy val rd: Decoder[Result] = Decoder.instance { _.downField("result").as(deriveDecoder[Result]) }
        implicit lazy val d: Decoder[Either[Error, Result]] = Error.d either rd
      }

      implicit lazy val d: Decoder[Create] =
        Decoder.instance { root =>
          for {
            from     <- root.downField("action").downField("from").as[Address]
            gas      <- root.downField("action").downField("gas").as[ETHHex[NonNegativeBigInt]]
            init     <- root.downField("action").downField("init").as[ETHHex[Bytes]]
            value    <- root.downField("action").downField("value").as[Wei]
            // Follows the same Left/Right rule as Call, with a success holding the address, code
            // and gasUsed from "result".
            result   <- root.as[ActionResult[Result]]
          } yield Create(from, gas, init, value, result)
        }
    }
  }
}
