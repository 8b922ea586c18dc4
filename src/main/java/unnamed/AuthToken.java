/*
 * Holds a token string and a kind byte; the constructor sets neither field from its argument.
 */
package unnamed;

public final class AuthToken
{
	public String token;
	public byte kind;

	  public AuthToken(Object config)
	  {
	  }
}
