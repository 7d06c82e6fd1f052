// Stand-in for the hu.piller library, which no registry serves: opens a KR envelope that
// BoritekBuilder made, with SAX, and writes its document and attachments into a folder.
package hu.piller.xml.abev.parser;

import hu.piller.xml.abev.BoritekBuilder;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.PrivateKey;
import java.security.interfaces.RSAPrivateKey;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.InflaterInputStream;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import org.bouncycastle.crypto.DataLengthException;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.encodings.OAEPEncoding;
import org.bouncycastle.crypto.engines.RSAEngine;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class BoritekParser3 extends DefaultHandler {

    private final InputStream envelope;
    private final SAXParser parser;
    private final StringBuilder text = new StringBuilder();
    private final Map<String, byte[]> files = new LinkedHashMap<>();
    private File destDir;
    private RSAKeyParameters privateKey;
    private byte[] key;
    private String fileNev;
    private byte[] iv;

    // No caller explains the three last arguments: they are taken and left unused.
    public BoritekParser3(InputStream envelope, Object unused, int unusedNumber, boolean unusedFlag) throws SAXException {
        this.envelope = envelope;
        try {
            parser = SAXParserFactory.newInstance().newSAXParser();
        } catch (ParserConfigurationException ex) {
            throw new SAXException(ex);
        }
    }

    public void setDestDir(String dir) throws IOException {
        File folder = new File(dir);
        if (!folder.isDirectory() || !folder.canWrite()) {
            throw new IOException("Nem írható könyvtár: " + dir);
        }
        destDir = folder;
    }

    public void setPrivateKey(PrivateKey privateKey) {
        RSAPrivateKey rsaKey = (RSAPrivateKey) privateKey;
        this.privateKey = new RSAKeyParameters(true, rsaKey.getModulus(), rsaKey.getPrivateExponent());
    }

    /** Reads the whole envelope first, so that nothing is written when any part of it can't be opened. */
    public void start() throws IOException, SAXException {
        parser.parse(envelope, this);
        for (Map.Entry<String, byte[]> file : files.entrySet()) {
            Files.write(new File(destDir, file.getKey()).toPath(), file.getValue());
        }
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        text.setLength(0);
        if (qName.equals("adat")) {
            fileNev = attributes.getValue("fileNev");
            iv = Base64.getDecoder().decode(attributes.getValue("iv"));
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        text.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        if (qName.equals("kulcs") && key == null) {
            OAEPEncoding rsa = new OAEPEncoding(new RSAEngine());
            rsa.init(false, privateKey);
            byte[] wrapped = Base64.getDecoder().decode(text.toString());
            try {
                key = rsa.processBlock(wrapped, 0, wrapped.length);
            } catch (InvalidCipherTextException | DataLengthException ex) {
                // this key entry is another recipient's
            }
        } else if (qName.equals("adat")) {
            if (key == null) {
                throw new SAXException("A KR boríték nem ehhez a titkos kulcshoz készült.");
            }
            try {
                byte[] packed = BoritekBuilder.aes(false, key, iv, Base64.getDecoder().decode(text.toString()));
                files.put(fileNev, new InflaterInputStream(new ByteArrayInputStream(packed)).readAllBytes());
            } catch (InvalidCipherTextException | IOException ex) {
                throw new SAXException(ex);
            }
        }
    }
}
