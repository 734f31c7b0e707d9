/*
 * Builds JSON-RPC 2.0 request bodies, taking the params array from a Paramable instance and the id
 * from one shared counter.
 */
package co.zenmetec.ether4s
package util

import java.util.concurrent.atomic.AtomicLong

import io.circe.Json

/** JSON-RPC request bodies. */
object RpcBody {
  /**
   * Atomic, so concurrent requests get distinct ids; the first is "1".
   */
  private val ids = new AtomicLong

  /** `{"jsonrpc":"2.0","method":…,"params":[…],"id":…}`, with a string id. */
  def `rpc 2.0`[P](method: String, params: P)(implicit p: Paramable[P]): Json =
    Json.obj(
      "jsonrpc" -> Json.fromString("2.0"),
      "method" -> Json.fromString(method),
      "params" -> Json.fromValues(p.params(params)),
      "id" -> Json.fromString(ids.incrementAndGet().toString),
    )
}
