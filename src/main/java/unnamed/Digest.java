package unnamed;

/**
 * The root of the message digests. BlockDigest holds the block buffering and the state; this type
 * only names the family.
 */
abstract class Digest
{
}
