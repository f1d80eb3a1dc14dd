// Stand-in for ZBar's scan result (the served scanner loads Android-only native libraries).
package me.dm7.barcodescanner.zbar;

public class Result {
    private final String contents;

    public Result(String contents) {
        this.contents = contents;
    }

    public String getContents() {
        return contents;
    }
}
