// Stand-in for the hu.piller library, which no registry serves: the description of one attachment.
package hu.piller.xml.abev.element;

public class CsatolmanyInfo {

    private final String id;
    private final String fileNev;
    private final String uri;
    private final String md5;
    private final String mimeType;

    public CsatolmanyInfo(String id, String fileNev, String uri, String md5, String mimeType) {
        this.id = id;
        this.fileNev = fileNev;
        this.uri = uri;
        this.md5 = md5;
        this.mimeType = mimeType;
    }

    public String getId() { return id; }
    public String getFileNev() { return fileNev; }
    public String getUri() { return uri; }
    public String getMd5() { return md5; }
    public String getMimeType() { return mimeType; }
}
