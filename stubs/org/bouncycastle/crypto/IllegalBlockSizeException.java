// Stand-in for a class of a modified BouncyCastle build that no registry serves:
// a checked exception that BelmeVio catches around BoritekBuilder.build().
package org.bouncycastle.crypto;

public class IllegalBlockSizeException extends Exception {
}
