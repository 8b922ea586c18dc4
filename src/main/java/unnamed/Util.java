/*
 * Empty class with only a package-private constructor and no members.
 */
package unnamed;

public final class Util {
    Util() {
    }
}
