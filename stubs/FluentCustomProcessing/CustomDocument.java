/*
 * Plain stand-in for the report engine, which is not part of this project and is not rebuilt here.
 * It only lets the server's own code run: see the README.
 */
package FluentCustomProcessing;

/** A generated document handed to a custom post processor. */
public class CustomDocument {
    private byte[] data;
    private byte[][] pages;

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public byte[][] getPages() {
        return pages;
    }

    public void setPages(byte[][] pages) {
        this.pages = pages;
    }
}
