package co.zenmetec.ether4s

import cats.Id
import co.zenmetec.ether4s.api._
import com.softwaremill.sttp._
import org.junit.Assert.fail

/** The stand-in node, started once on a free localhost port for all tests. */
object TestNode {
  lazy val port: Int = stubs.StandInNode.start("stubs/node/chain.json", 0).getAddress.getPort
  lazy val uri: Uri = uri"http://localhost:$port"
  implicit lazy val context: Context[Id] = Context(Config(uri, HttpURLConnectionBackend()), id.idJsonHandler)

  /** A localhost port where nothing listens. */
  def deadPort(): Int = { val s = new java.net.ServerSocket(0); try s.getLocalPort finally s.close() }

  def failure(f: => Any): Throwable = try { f; fail("no failure"); null } catch { case e: Exception => e }
}
