/*
 * Declares an empty class with no fields or methods.
 */
package renz.javacodez.vpn;

public class Json {
}
