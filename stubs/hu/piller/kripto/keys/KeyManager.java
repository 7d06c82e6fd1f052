// Stand-in for the hu.piller library, which no registry serves: makes RSA key pairs.
package hu.piller.kripto.keys;

import hu.piller.tools.GeneralException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;

public class KeyManager {

    public static KeyPair generateRSAKeyPair(int bits) throws NoSuchAlgorithmException, GeneralException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(bits);
        return generator.generateKeyPair();
    }
}
