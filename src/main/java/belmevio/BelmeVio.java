package belmevio;

import hu.piller.kripto.keys.KeyManager;
import hu.piller.kripto.keys.StoreManager;
import hu.piller.tools.GeneralException;
import hu.piller.xml.abev.BoritekBuilder;
import hu.piller.xml.abev.element.CsatolmanyInfo;
import hu.piller.xml.abev.element.DocMetaData;
import hu.piller.xml.abev.parser.BoritekParser3;
import hu.piller.xml.xes.element.InvalidOperationException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.spec.InvalidKeySpecException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPObjectFactory;
import org.bouncycastle.openpgp.PGPPrivateKey;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSecretKeyRing;
import org.bouncycastle.openpgp.PGPUtil;
import org.xml.sax.SAXException;

public class BelmeVio {

    //Konstansok a paraméterekkel való könnyebb hivatkozáshoz: 
    public static int sCmd = 0; //Művelet
    public static int sKeypairname = 1; //Kulcspár neve
    public static int sSecretkeyname = 2; //Kititkosító kulcs neve
    public static int sPublickeyname = 3; //Titkosító kulcs neve
    public static int sFileToExtract = 4; //Kitömörítendő file neve
    public static int sDirectoryToExtractTo = 5; //Kitömöritési könyvtár
    public static int sSecretKey = 6; //Kititkositó PGP Kulcs neve
    public static int sJelszo = 7; //Kititkositó PGP Kulcs jelszava
    public static int sCimzett = 8; //Címzett
    public static int sDokTipusAzonosito = 9; //Dokumentum típus
    public static int sDokTipusLeiras = 10; //Dokumentum leírás
    public static int sDokTipusVerzio = 11; //Dokumentum verzió
    public static int sCSTFileNev = 12; //Csatolmány leírása (CST fájl)
    public static int sXMLFileNev = 13; //XML forrásfájl
    public static int sKRFileNev = 14; //Célfájl
    public static int sAddresseeASCFileNev = 15; //Címzett ASC fájl neve
    public static int sOwnASCFileNev = 16; //Saját nyilvános kulcs fájl neve

    
    public static void main(String[] args) {


        String[] ParsedArgs = ReadCons(args);
                
        switch(ParsedArgs[sCmd]) {
      
            case("keygen"):
                KeyGen(ParsedArgs[sSecretkeyname], 
                        ParsedArgs[sPublickeyname], 
                        ParsedArgs[sKeypairname],
                        ParsedArgs[sJelszo]);
                break;

                
            case("build"):
                BoritekBuilderWrapper(ParsedArgs[sCimzett],
                        ParsedArgs[sDokTipusAzonosito],
                        ParsedArgs[sDokTipusLeiras],
                        ParsedArgs[sDokTipusVerzio],
                        ParsedArgs[sCSTFileNev],
                        ParsedArgs[sXMLFileNev],
                        ParsedArgs[sKRFileNev],
                        ParsedArgs[sAddresseeASCFileNev],
                        ParsedArgs[sOwnASCFileNev]);
                break;
            
            
            case("parse"): 
                 BoritekParserWrapper(ParsedArgs[sFileToExtract],
                         ParsedArgs[sDirectoryToExtractTo],
                         ParsedArgs[sSecretKey],
                         ParsedArgs[sJelszo]);
                
    
        }
    
}

    
    public static void BoritekParserWrapper(String FileToExtract, String DirectoryToExtractTo,  
                    String SecretKey, String Jelszo) {

        try {
        
            FileInputStream fin = null;
            try {
                fin = new FileInputStream(FileToExtract);
            } catch(FileNotFoundException ex) {
                System.out.println("Hiba (parse): Megadott forrásfájl nem található (" + FileToExtract + "). Hibakód: " + ex);
                System.exit(1);
            }
       
            BoritekParser3 TargetEnvelope = new BoritekParser3 (fin, null,0,true);
        
            FileInputStream KeyFileIS = null;
        
            try {
                KeyFileIS = new FileInputStream(SecretKey);
            } catch(FileNotFoundException ex) {
                System.out.println("Hiba (parse): Megadott kititkosító kulcs nem található (" + SecretKey + "). Hibakód: " + ex);
                System.exit(1);
            }
        
            char jelszo[] = Jelszo.toCharArray();

            PGPSecretKeyRing decryptKeyRing = null;
        
            try {
                decryptKeyRing = getSecretKeyring(KeyFileIS);
                KeyFileIS.close();
            } catch (IOException ex) { 
                System.out.println(ex);
                System.exit(1);
            }

            PGPPrivateKey decryptPrivateKey = null;
        

            PGPSecretKey decryptSecretKey = decryptKeyRing.getSecretKey();
            
            BouncyCastleProvider provider = new BouncyCastleProvider();
            Security.addProvider(provider);
            
            try {
                decryptPrivateKey = decryptSecretKey.extractPrivateKey(jelszo, provider);
            } catch (PGPException ex) {
                System.out.println("Hiba (parse): Titkosítási kulcs vagy a megadott jelszó nem jó! Hibakód: " + ex);
                System.exit(1);
            }
        
            try {
                TargetEnvelope.setDestDir(DirectoryToExtractTo);
            } catch (IOException ex) { 
                System.out.println("Hiba (parse): A megadott célkönyvtárba nincsen írási joga a programnak (" + DirectoryToExtractTo + "). Hibakód: " + ex);
                System.exit(1);
            }
        
            //Bouncy Castle PrivateKey-t privatekey-re konvertálás:
        
            PrivateKey pKey = decryptPrivateKey.getKey();
        
            TargetEnvelope.setPrivateKey(pKey);

        
            try {
                TargetEnvelope.start();
                fin.close();
                System.out.println("Siker: KR boríték kicsomagolva a " + DirectoryToExtractTo + " könyvtárba.");
            } catch(IOException ex) {
                System.out.println("Hiba (parse): A megadott célkönyvtárba nincsen írási joga a programnak (" + DirectoryToExtractTo + "). Hibakód: " + ex);
                System.exit(1);
            }
        } catch (SAXException ex) {
            System.out.println(ex);
            System.exit(1);
        } 
        
    }

    
    public static void BoritekBuilderWrapper(String Cimzett,  
                    String DokTipusAzonosito, 
                    String DokTipusLeiras,
                    String DokTipusVerzio,
                    String CSTFileNev,
                    String XMLFileNev,
                    String KRFileNev,
                    String AddresseeKeyFileNev,
                    String OwnKeyFileNev) {
        
        BoritekBuilder TargetEnvelope = new BoritekBuilder();
        
        DocMetaData MetaDataofTargetEnvelope = new DocMetaData();
        
        MetaDataofTargetEnvelope.setCimzett(Cimzett);
        
        Path p = Paths.get(XMLFileNev);
       
        MetaDataofTargetEnvelope.setFileNev(p.getFileName().toString());


        MetaDataofTargetEnvelope.setDokTipusAzonosito(DokTipusAzonosito);
        MetaDataofTargetEnvelope.setDokTipusLeiras(DokTipusLeiras);
        MetaDataofTargetEnvelope.setDokTipusVerzio(DokTipusVerzio);

        File CSTpath = new File(CSTFileNev);
        URI CSTpathURI = CSTpath.toURI();
        String CSTfile = CSTpath.getName();
        
        CsatolmanyInfo TargetCsatInfoofCST = new CsatolmanyInfo("CSA_0", CSTfile, CSTpathURI.toString(), "", ""); //MD5, mime-type
        MetaDataofTargetEnvelope.addCsatInfo(TargetCsatInfoofCST);
        
       
        TargetEnvelope.setMetaData(MetaDataofTargetEnvelope);
                
        try {
            TargetEnvelope.setPlainSrc(new FileInputStream(XMLFileNev));
        } catch(FileNotFoundException ex) {
            System.out.println("Hiba (build): A megadott XML fájl (" + XMLFileNev + ") hiányzik. Hibakód:" + ex);
            System.exit(1);
        }
         
        try {
            TargetEnvelope.setDest(new FileOutputStream(KRFileNev));
        } catch(FileNotFoundException ex) {
            System.out.println("Hiba (build): A megadott KR fájl útvonala nem létezik (" + KRFileNev + "). Hibakód:" + ex);
            System.exit(1);
        }
    
        //Címzett hozzáadása: (FileInputStream)/PGPPublicKeyRing/PGPPublicKey
        
       
        InputStream AddresseeKeyFile = null;
        PGPPublicKeyRing AddresseeKeyRing = null;
        PGPPublicKey AddresseePublicKey = null;

        InputStream OwnKeyFile = null;
        PGPPublicKey OwnPublicKey = null;
        PGPPublicKeyRing OwnKeyRing = null;
       
        if (AddresseeKeyFileNev.isEmpty()) AddresseeKeyFileNev = Cimzett + "_pub.asc";
        if (!AddresseeKeyFileNev.isEmpty()) {
            try {
                AddresseeKeyFile = new FileInputStream(AddresseeKeyFileNev);
                AddresseeKeyRing = getPublicKeyring(AddresseeKeyFile);
                AddresseeKeyFile.close();
                AddresseePublicKey = AddresseeKeyRing.getPublicKey();
            } catch(IOException ex) {
                System.out.println("Hiba (build): A megadott címzetti ASC fájl (" + AddresseeKeyFileNev + ") hiányzik. Hibakód:" + ex);
                System.exit(1);
            }
                    
            try {
                TargetEnvelope.addRecipient(AddresseePublicKey);
            } catch (NoSuchProviderException | PGPException ex) {
                System.out.println("Hiba (build): Címzetti nyilvános kulcs hozzáadása sikertelen. " + ex);
                System.exit(1);
            }
        } 
        
       
        if (!OwnKeyFileNev.isEmpty()) {
            //Saját kulcs hozzáadása: (FileInputStream)/PGPPublicKeyRing/PGPPublicKey
            try {
                OwnKeyFile = new FileInputStream(OwnKeyFileNev);
                OwnKeyRing = getPublicKeyring(OwnKeyFile);
                OwnKeyFile.close();
                OwnPublicKey = OwnKeyRing.getPublicKey();
            } catch(IOException ex) {
                System.out.println("Hiba (build): A megadott Saját kulcsfájl (" + OwnKeyFileNev + ") nem létezik. Hibakód: " + ex);
                System.exit(1);
            }
        
            try {
                TargetEnvelope.addRecipient(OwnPublicKey);
            } catch (NoSuchProviderException | PGPException ex) {
                System.out.println("Hiba (build): Saját nyilvános kulcs hozzáadása sikertelen. " + ex);
                System.exit(1);
            }
        }
        
        try {
            TargetEnvelope.build();
            System.out.println("Siker: KR boríték létrehozva " + KRFileNev + " néven.");
            System.exit(0);
        } catch (NullPointerException ex) {
            System.out.println("Hiba (build). Legalább egy titkosító kulcsot adjon meg. Hibakód: " + ex);
            System.exit(1);
        } catch (IOException ex) {
            System.out.println("Hiba (build). Az egyik megadott fájl nem található. Hibakód: " + ex);
            System.exit(1);
        } catch (NoSuchProviderException | NoSuchAlgorithmException | InvalidKeyException | NoSuchPaddingException | BadPaddingException | IllegalBlockSizeException | InvalidOperationException | InvalidKeySpecException | IllegalAccessException | ClassNotFoundException | InstantiationException | InvalidCipherTextException ex) {
            System.out.println("Hiba (build). Hibakód: " + ex);
            System.exit(1);
        } 

        
        
    }
    
    public static void KeyGen(String SecretKeyName,String PublicKeyName, String KeypairName, String Jelszo) {
        try {
            KeyPair kp = KeyManager.generateRSAKeyPair(2048);
            StoreManager.exportKeyPairPGP(SecretKeyName, PublicKeyName, kp, KeypairName, Jelszo.toCharArray());
            System.out.println("Siker: Kulcspár létrehozva: " + SecretKeyName + " és " + PublicKeyName + " néven.");
            
        } catch (IOException ex) {
            System.out.println("Hiba (keygen): nem jó a megadott útvonalak egyike! \nSecretKeyName: " + SecretKeyName + "\nPublicKeyName: " + PublicKeyName + "\nHibaüzenet: " + ex);
            System.exit(1);
        } catch (PGPException | InvalidKeyException ex) {
            System.out.println("Hiba (keygen): kititkosító kulcs értelmezési hiba! \n" + ex);
            System.exit(1);
        } catch (NoSuchProviderException | NoSuchAlgorithmException | GeneralException ex) {
            System.out.println("Hiba (keygen): egyéb ! \n" + ex);
            System.exit(1);
        }
    }
    
    public static PGPSecretKeyRing getSecretKeyring(InputStream keyBlockStream) throws IOException {

       PGPObjectFactory factory = new PGPObjectFactory(PGPUtil.getDecoderStream(keyBlockStream));
       Object o = factory.nextObject();

       if (o instanceof PGPSecretKeyRing)
           return (PGPSecretKeyRing) o;
       else
         throw new IllegalArgumentException("Hiba (PGPSecretKeyRing): a megadott állományban nincsen titkosítókulcs");
    }
            
    
    public static PGPPublicKeyRing getPublicKeyring(InputStream keyBlockStream) throws IOException {
       PGPObjectFactory factory = new PGPObjectFactory(PGPUtil.getDecoderStream(keyBlockStream));
  
       Object o = factory.nextObject();
  
       if (o instanceof PGPPublicKeyRing)
           return (PGPPublicKeyRing) o;
       else
            throw new IllegalArgumentException("Input text does not contain a PGP Public Key");
    }
    
    //Paraméterek kezelése
    
    public static String[] ReadCons(String[] args)  {
    
        String helpline = "\nBelmeVio";
        helpline = helpline + "-cmd=keygen	Létrehoz egy titkosító kulcspárat"; 
        helpline = helpline + "\n\nHasználat: -cmd=keygen -jelszo=... -keypairname=... -secretkeyname=[...] -publickeyname=[...]";
        helpline = helpline + "\n	-jelszo= A kititkosításhoz szükséges, létrehozandó PGP titkos kulcs használatához szükséges, a kulcsot védő jelszó (legalább 1 karakter)";
        helpline = helpline + "\n	-keypairname= A létrehozandó PGP kulcspár neve";
        helpline = helpline + "\n	-secretkeyname= A kititkosításhoz szükséges, létrehozandó PGP titkos kulcs fájl elérhetősége";
        helpline = helpline + "\n	-publickeyname= A betitkosításhoz szükséges, létrehozandó PGP nyilvános kulcs fájl elérhetősége";
        helpline = helpline + "\n\n\n";
        helpline = helpline + "\n-cmd=parse	Egy KR csomagot kitömörít a megadott paraméterekkel"; 
        helpline = helpline + "\n\nHasználat: -cmd=parse -file=... -dir=... -secretkey=[...] -jelszo=[...]";
        helpline = helpline + "\n	-file= Kitömörítendő KR fájl neve";
        helpline = helpline + "\n	-dir= KR kitömörítés célkönyvtára";
        helpline = helpline + "\n	-secretkey= Kitömörítéshez szükséges PGP titkos kulcs fájl elérhetősége";
        helpline = helpline + "\n	-jelszo= PGP titkos kulccsal való kicsomagoláshoz szükséges, a kulcsot védő jelszó";
        helpline = helpline + "\nHa a -kr-ben megadott cél fájl már létezik, felülírja!";
        helpline = helpline + "\n\n\n";
        helpline = helpline + "\n-cmd=build	Egy KR csomagot létrehoz a megadott paraméterekkel"; 
        helpline = helpline + "\nHasználat: -cmd=build -cimzett=... -dokta=... -doktleir=[...] -doktv=[...] -cst=[...] -xml=... -kr=... -asc=... -oasc=...";
        helpline = helpline + "\n	-cimzett= Címzett rövid HKP neve (kötelező, ebből nyeri ki a nyilvános kulcsot is), pl. -cimzett=OBGHEPI";
        helpline = helpline + "\n	-dokta= Dokumentumtípus azonosító (kötelező), pl. -dokta=OBHGEPI_G02";
        helpline = helpline + "\n	-doktleir= Dokumentumtípus leírás (opcionális)";
        helpline = helpline + "\n	-doktv= Dokumentum verziója (kötelező), pl. -dokta=OBHGEPI_G02";
        helpline = helpline + "\n	-cst= Csatolmány (.CST) fájl elérhetősége(opcionális), pl. -cst=D:\\tmp\\1.cst";
        helpline = helpline + "\n	-xml= XML fájl elérhetősége (kötelező), pl. -xml=D:\\tmp\\muk_teszt.xml";
        helpline = helpline + "\n	-kr= Cél KR fájl elérhetősége (kötelező), pl. -kr=D:\\tmp\\muk_1.kr";
        helpline = helpline + "\n	-asc= Címzett nyilvános kulcs fájl eltérő neve esetén (csak ha nem CIMZETT_pub.asc és nem működik.), pl. -asc=euf_pub.asc";
        helpline = helpline + "\n	-oasc= Saját nyilvános kulcs útvonala, ha azzal is titkosítani akarja a borítékot";
        helpline = helpline + "\nHa a -kr-ben megadott cél fájl már létezik, felülírja!";


        if (args.length < 2) {
            System.out.println(helpline);
        }
        
        String[] retArray = {"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""};

       
        for (String teststring : args) {
            String param = LeftOfEqual(teststring);
            String value = RightOfEqual(teststring);
            value = value.replaceAll(Pattern.quote("\\"), Matcher.quoteReplacement("\\\\"));
            switch(param) {
            case "cmd":
            case "-cmd":
                retArray[sCmd] = value;
                break;
            case "jelszo":
            case "-jelszo":
                retArray[sJelszo] = value;
                break;
            case "keypairname":
            case "-keypairname":
                retArray[sKeypairname] = value;
                break;
            case "secretkeyname":
            case "-secretkeyname":
                retArray[sSecretkeyname] = value;
                break;
            case "publickeyname":
            case "-publickeyname":
                retArray[sPublickeyname] = value;
                break;
            //Parse
            case "file":
            case "-file":
                retArray[sFileToExtract] = value;
                break;
            case "dir":
            case "-dir":
                retArray[sDirectoryToExtractTo] = value;
                break;
            case "secretkey":
            case "-secretkey":
                retArray[sSecretKey] = value;
                break;
            //Build
            case "cimzett":
            case "-cimzett":
                retArray[sCimzett] = value;
                break;
            case "dokta":
            case "-dokta":
                retArray[sDokTipusAzonosito] = value;
                break;
            case "doktleir":
            case "-doktleir":
                retArray[sDokTipusLeiras] = value;
                break;
            case "doktv":
            case "-doktv":
                retArray[sDokTipusVerzio] = value;
                break;
            case "cst":
            case "-cst":
                retArray[sCSTFileNev] = value;
                break;
            case "xml":
            case "-xml":
                retArray[sXMLFileNev] = value;
                break;
            case "kr":
            case "-kr":
                retArray[sKRFileNev] = value;
                break;
            case "asc":
            case "-asc":
                retArray[sAddresseeASCFileNev] = value;
                break;
            case "oasc":
            case "-oasc":
                retArray[sOwnASCFileNev] = value;
                break;
        }
        }   
    return retArray;
    }
    
    public static String LeftOfEqual(String arg) {
        int ind = arg.indexOf("=");
        //"=" nélküli paraméter: a teljes szöveg a neve
        if (ind < 0) {
            return arg;
        }
        return arg.substring(0, ind);
    }
    
    public static String RightOfEqual(String arg) {
        int ind = arg.indexOf("=");
        return arg.substring((ind+1), (arg.length()));
    }
}
