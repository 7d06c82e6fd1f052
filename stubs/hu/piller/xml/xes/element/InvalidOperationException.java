// Stand-in for the hu.piller library, which no registry serves:
// a checked exception that BelmeVio catches around BoritekBuilder.build().
package hu.piller.xml.xes.element;

public class InvalidOperationException extends Exception {
}
