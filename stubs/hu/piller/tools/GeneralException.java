// Stand-in for the hu.piller library, which no registry serves:
// a checked exception that BelmeVio catches around the key generation.
package hu.piller.tools;

public class GeneralException extends Exception {
}
