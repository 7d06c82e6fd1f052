// Stand-in for the hu.piller library, which no registry serves: the metadata of a KR envelope.
package hu.piller.xml.abev.element;

import java.util.ArrayList;
import java.util.List;

public class DocMetaData {

    private String cimzett = "";
    private String fileNev = "";
    private String dokTipusAzonosito = "";
    private String dokTipusLeiras = "";
    private String dokTipusVerzio = "";
    private final List<CsatolmanyInfo> csatolmanyok = new ArrayList<>();

    public void setCimzett(String cimzett) { this.cimzett = cimzett; }
    public String getCimzett() { return cimzett; }
    public void setFileNev(String fileNev) { this.fileNev = fileNev; }
    public String getFileNev() { return fileNev; }
    public void setDokTipusAzonosito(String azonosito) { this.dokTipusAzonosito = azonosito; }
    public String getDokTipusAzonosito() { return dokTipusAzonosito; }
    public void setDokTipusLeiras(String leiras) { this.dokTipusLeiras = leiras; }
    public String getDokTipusLeiras() { return dokTipusLeiras; }
    public void setDokTipusVerzio(String verzio) { this.dokTipusVerzio = verzio; }
    public String getDokTipusVerzio() { return dokTipusVerzio; }
    public void addCsatInfo(CsatolmanyInfo info) { csatolmanyok.add(info); }
    public List<CsatolmanyInfo> getCsatolmanyok() { return csatolmanyok; }
}
