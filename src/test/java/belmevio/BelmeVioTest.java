/*
 * Tests BelmeVio end to end as a user would run it. Each check starts the program in a child JVM
 * whose working folder is one shared temporary folder, then asserts on its exit code and combined
 * output. makeKeysAndInputs runs once before any test and makes two key pairs and the two input
 * files that later tests reach by file name. Build tests write .kr envelopes, and parse tests open
 * them again with one of the secret keys. Because every test shares the folder, each test gives
 * its outputs a name of its own (build.kr, both.kr, one.kr, x.kr, out, refused).
 */
package belmevio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs the program as a user does, in a child JVM, in a folder of its own. */
public class BelmeVioTest {

    /**
     * One folder serves the whole class, so the keys made once in makeKeysAndInputs stay there for
     * every test.
     */
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();
    /**
     * Set at the start of makeKeysAndInputs, before the first call to run, which uses it as the
     * child's working directory so that relative file arguments resolve inside the temporary
     * folder.
     */
    private static Path dir;

    /**
     * code is the child's exit status, and output is its stdout and stderr merged and decoded as
     * UTF-8.
     */
    record Result(int code, String output) {}

    static Result run(String... args) throws Exception {
        // Uses the running JVM's own java binary and class path, so the child loads the same
        // classes as the test.
        List<String> command = new ArrayList<>(Arrays.asList(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dfile.encoding=UTF-8", "-cp", System.getProperty("java.class.path"), "belmevio.BelmeVio"));
        command.addAll(Arrays.asList(args));
        // Stderr is merged into stdout, so error messages show up in output as well.
        Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
        // Reads the output to its end before waitFor, so the child cannot block on a full pipe
        // while the test waits for it to exit.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new Result(process.waitFor(), output);
    }

    @BeforeClass
    public static void makeKeysAndInputs() throws Exception {
        dir = folder.getRoot().toPath();
        // The addressee pair: build looks a recipient up as its name plus "_pub.asc", so
        // -cimzett=TESZT finds TESZT_pub.asc, as the NINCS_pub.asc message further down shows.
        Result addressee = run("-cmd=keygen", "-keypairname=Teszt", "-secretkeyname=TESZT_sec.asc", "-publickeyname=TESZT_pub.asc", "-jelszo=abc");
        assertTrue(addressee.output(), addressee.output().contains("Siker: Kulcspár létrehozva"));
        // A second pair that plays the sender's own key: it is added to an envelope only through
        // -oasc.
        assertEquals(0, run("-cmd=keygen", "-keypairname=Sajat", "-secretkeyname=own_sec.asc", "-publickeyname=own_pub.asc", "-jelszo=xyz").code());
        Files.writeString(dir.resolve("a.xml"), "<?xml version=\"1.0\"?><adatlap>titkos tartalom</adatlap>");
        byte[] attachment = new byte[3000];
        // The seed 1 makes the 3000 attachment bytes the same on every run.
        new Random(1).nextBytes(attachment);
        Files.write(dir.resolve("a.cst"), attachment);
    }

    @Test
    public void noArgumentsPrintTheHelpText() throws Exception {
        Result result = run();
        assertEquals(0, result.code());
        // With no arguments the program prints its help text and still exits 0.
        assertTrue(result.output(), result.output().contains("-cmd=build\tEgy KR csomagot létrehoz"));
    }

    @Test
    public void keygenWritesAKeyPairThatOpensWithItsPassword() throws Exception {
        try (InputStream secret = new FileInputStream(dir.resolve("TESZT_sec.asc").toFile());
                InputStream pub = new FileInputStream(dir.resolve("TESZT_pub.asc").toFile())) {
            // Reads the files back with BelmeVio's own keyring readers, checks that the user ID is
            // the keypairname, and checks that the password abc unlocks the private key.
            PGPSecretKey secretKey = BelmeVio.getSecretKeyring(secret).getSecretKey();
            assertEquals("Teszt", secretKey.getUserIDs().next());
            assertNotNull(secretKey.extractPrivateKey("abc".toCharArray(), new BouncyCastleProvider()).getKey());
            PGPPublicKey publicKey = BelmeVio.getPublicKeyring(pub).getPublicKey();
            assertEquals(secretKey.getKeyID(), publicKey.getKeyID());
            // Shows that keygen makes 2048-bit keys.
            assertEquals(2048, publicKey.getBitStrength());
        }
    }

    @Test
    public void buildTakesTheAddresseeKeyByNameAndEncryptsTheDocument() throws Exception {
        Result result = run("-cmd=build", "-cimzett=TESZT", "-dokta=TESZT_01", "-doktv=1.0", "-xml=a.xml", "-kr=build.kr");
        assertEquals(result.output(), 0, result.code());
        assertTrue(result.output().contains("Siker: KR boríték létrehozva"));
        String envelope = Files.readString(dir.resolve("build.kr"));
        assertTrue(envelope, envelope.contains("<cimzett>TESZT</cimzett>") && envelope.contains("TESZT_01"));
        // The plain document text must not appear in the envelope, only the clear metadata.
        assertFalse(envelope.contains("titkos tartalom"));
    }

    @Test
    public void buildStopsOnAMissingInput() throws Exception {
        Result noXml = run("-cmd=build", "-cimzett=TESZT", "-dokta=T", "-doktv=1", "-xml=nincs.xml", "-kr=x.kr");
        assertEquals(1, noXml.code());
        assertTrue(noXml.output(), noXml.output().contains("Hiba (build): A megadott XML fájl (nincs.xml) hiányzik"));
        Result noKey = run("-cmd=build", "-cimzett=NINCS", "-dokta=T", "-doktv=1", "-xml=a.xml", "-kr=x.kr");
        assertEquals(1, noKey.code());
        assertTrue(noKey.output(), noKey.output().contains("Hiba (build): A megadott címzetti ASC fájl (NINCS_pub.asc) hiányzik"));
    }

    @Test
    public void parseOpensTheEnvelopeWithTheSendersOwnKey() throws Exception {
        assertEquals(0, run("-cmd=build", "-cimzett=TESZT", "-dokta=T", "-doktv=1", "-xml=a.xml", "-cst=a.cst",
                "-kr=both.kr", "-oasc=own_pub.asc").code());
        Files.createDirectory(dir.resolve("out"));
        Result result = run("-cmd=parse", "-file=both.kr", "-dir=out", "-secretkey=own_sec.asc", "-jelszo=xyz");
        assertTrue(result.output(), result.output().contains("Siker: KR boríték kicsomagolva"));
        for (String name : new String[] {"a.xml", "a.cst"}) {
            // Each extracted file must match its original byte for byte.
            assertArrayEquals(name, Files.readAllBytes(dir.resolve(name)), Files.readAllBytes(dir.resolve("out").resolve(name)));
        }
    }

    @Test
    public void parseRefusesAWrongPasswordAndAKeyTheEnvelopeWasNotMadeFor() throws Exception {
        // Without -oasc only TESZT is a recipient, so the own key cannot open this envelope.
        assertEquals(0, run("-cmd=build", "-cimzett=TESZT", "-dokta=T", "-doktv=1", "-xml=a.xml", "-cst=a.cst", "-kr=one.kr").code());
        File target = Files.createDirectory(dir.resolve("refused")).toFile();
        Result wrongPassword = run("-cmd=parse", "-file=one.kr", "-dir=refused", "-secretkey=TESZT_sec.asc", "-jelszo=rossz");
        assertEquals(1, wrongPassword.code());
        assertTrue(wrongPassword.output(), wrongPassword.output().contains("Titkosítási kulcs vagy a megadott jelszó nem jó"));
        Result otherKey = run("-cmd=parse", "-file=one.kr", "-dir=refused", "-secretkey=own_sec.asc", "-jelszo=xyz");
        assertEquals(otherKey.output(), 1, otherKey.code());
        assertTrue(otherKey.output(), otherKey.output().contains("nem ehhez a titkos kulcshoz készült"));
        // Neither failed parse may leave any file in the target folder.
        assertEquals(0, target.list().length);
    }
}
