package unnamed;

/**
 * The service part of a decrypted temporary-session signature; the subclass says which service
 * it belongs to.
 */
public class ServiceData {
}
