// Stand-in for the hu.piller library, which no registry serves: builds a KR envelope, an XML file
// that holds the metadata in clear, and the document and its attachments compressed and encrypted
// with AES under one fresh key, that key encrypted with each recipient's RSA public key (OAEP).
package hu.piller.xml.abev;

import hu.piller.xml.abev.element.CsatolmanyInfo;
import hu.piller.xml.abev.element.DocMetaData;
import hu.piller.xml.xes.element.InvalidOperationException;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.Security;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.zip.DeflaterOutputStream;
import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.encodings.OAEPEncoding;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.RSAEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPPublicKey;

public class BoritekBuilder {

    private final SecureRandom random = new SecureRandom();
    private final List<RSAKeyParameters> recipients = new ArrayList<>();
    private DocMetaData metaData;
    private InputStream plainSrc;
    private OutputStream dest;

    public void setMetaData(DocMetaData metaData) { this.metaData = metaData; }
    public void setPlainSrc(InputStream plainSrc) { this.plainSrc = plainSrc; }
    public void setDest(OutputStream dest) { this.dest = dest; }

    public void addRecipient(PGPPublicKey key) throws NoSuchProviderException, PGPException {
        Security.addProvider(new BouncyCastleProvider());
        RSAPublicKey rsaKey = (RSAPublicKey) key.getKey("BC");
        recipients.add(new RSAKeyParameters(false, rsaKey.getModulus(), rsaKey.getPublicExponent()));
    }

    public void build() throws IOException, NoSuchProviderException, NoSuchAlgorithmException, InvalidKeyException,
            NoSuchPaddingException, BadPaddingException, IllegalBlockSizeException, InvalidOperationException,
            InvalidKeySpecException, IllegalAccessException, ClassNotFoundException, InstantiationException,
            InvalidCipherTextException {
        if (recipients.isEmpty()) {
            throw new NullPointerException("Nincs megadva címzett kulcs");
        }
        List<CsatolmanyInfo> csatolmanyok = new ArrayList<>();
        for (CsatolmanyInfo info : metaData.getCsatolmanyok()) {
            if (!info.getFileNev().isEmpty()) {
                csatolmanyok.add(info);
            }
        }
        byte[] key = new byte[32];
        random.nextBytes(key);
        try (OutputStream out = dest) {
            XMLStreamWriter xml = XMLOutputFactory.newInstance().createXMLStreamWriter(out, "UTF-8");
            xml.writeStartDocument("UTF-8", "1.0");
            xml.writeStartElement("boritek");
            xml.writeStartElement("metaadatok");
            element(xml, "cimzett", metaData.getCimzett());
            element(xml, "fileNev", metaData.getFileNev());
            element(xml, "dokTipusAzonosito", metaData.getDokTipusAzonosito());
            element(xml, "dokTipusLeiras", metaData.getDokTipusLeiras());
            element(xml, "dokTipusVerzio", metaData.getDokTipusVerzio());
            for (CsatolmanyInfo info : csatolmanyok) {
                xml.writeEmptyElement("csatolmany");
                xml.writeAttribute("id", info.getId());
                xml.writeAttribute("fileNev", info.getFileNev());
                xml.writeAttribute("md5", info.getMd5());
                xml.writeAttribute("mimeType", info.getMimeType());
            }
            xml.writeEndElement();
            for (RSAKeyParameters recipient : recipients) {
                OAEPEncoding rsa = new OAEPEncoding(new RSAEngine());
                rsa.init(true, recipient);
                element(xml, "kulcs", Base64.getEncoder().encodeToString(rsa.processBlock(key, 0, key.length)));
            }
            data(xml, key, metaData.getFileNev(), plainSrc.readAllBytes());
            for (CsatolmanyInfo info : csatolmanyok) {
                data(xml, key, info.getFileNev(), Files.readAllBytes(Paths.get(URI.create(info.getUri()))));
            }
            xml.writeEndDocument();
            xml.close();
        } catch (XMLStreamException ex) {
            throw new IOException(ex);
        } finally {
            plainSrc.close();
        }
    }

    private static void element(XMLStreamWriter xml, String name, String text) throws XMLStreamException {
        xml.writeStartElement(name);
        xml.writeCharacters(text);
        xml.writeEndElement();
    }

    private void data(XMLStreamWriter xml, byte[] key, String fileNev, byte[] content)
            throws IOException, XMLStreamException, InvalidCipherTextException {
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        try (DeflaterOutputStream deflater = new DeflaterOutputStream(packed)) {
            deflater.write(content);
        }
        byte[] iv = new byte[16];
        random.nextBytes(iv);
        xml.writeStartElement("adat");
        xml.writeAttribute("fileNev", fileNev);
        xml.writeAttribute("iv", Base64.getEncoder().encodeToString(iv));
        xml.writeCharacters(Base64.getEncoder().encodeToString(aes(true, key, iv, packed.toByteArray())));
        xml.writeEndElement();
    }

    /** AES/CBC/PKCS7 over the whole input; BoritekParser3 opens the envelope's data with it too. */
    public static byte[] aes(boolean encrypt, byte[] key, byte[] iv, byte[] input) throws InvalidCipherTextException {
        PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(new AESEngine()));
        cipher.init(encrypt, new ParametersWithIV(new KeyParameter(key), iv));
        byte[] output = new byte[cipher.getOutputSize(input.length)];
        int length = cipher.processBytes(input, 0, input.length, output, 0);
        length += cipher.doFinal(output, length);
        return Arrays.copyOf(output, length);
    }
}
