// Stand-in for the maker's outside library co.zenmetec.terminology, which can't be had here:
// only the member this project uses, a value marked as a hash.
package co.zenmetec.terminology.adjectives.common

case class Hashed[A](value: A)
