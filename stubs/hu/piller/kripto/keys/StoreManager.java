// Stand-in for the hu.piller library, which no registry serves: writes a key pair
// as ASCII-armoured PGP keys with BouncyCastle's OpenPGP API.
package hu.piller.kripto.keys;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.Security;
import java.util.Date;
import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openpgp.PGPEncryptedData;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSignature;

public class StoreManager {

    public static void exportKeyPairPGP(String secretFile, String publicFile, KeyPair kp, String identity, char[] password)
            throws IOException, PGPException, NoSuchProviderException, InvalidKeyException {
        Security.addProvider(new BouncyCastleProvider());
        PGPSecretKey secretKey = new PGPSecretKey(PGPSignature.DEFAULT_CERTIFICATION, PGPPublicKey.RSA_GENERAL,
                kp.getPublic(), kp.getPrivate(), new Date(), identity, PGPEncryptedData.AES_256, password, true,
                null, null, new SecureRandom(), "BC");
        writeArmoured(secretFile, secretKey.getEncoded());
        writeArmoured(publicFile, secretKey.getPublicKey().getEncoded());
    }

    private static void writeArmoured(String fileName, byte[] encoded) throws IOException {
        try (FileOutputStream file = new FileOutputStream(fileName); OutputStream out = new ArmoredOutputStream(file)) {
            out.write(encoded);
        }
    }
}
