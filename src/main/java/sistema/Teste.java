/*
 * Declares an empty class with no fields or methods.
 */
package sistema;

public class Teste {
}
