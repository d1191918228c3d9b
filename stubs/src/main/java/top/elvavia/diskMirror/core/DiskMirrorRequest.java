// Stand-in for the maker's disk-mirror client library (not served by any registry): the calls this library makes.
package top.elvavia.diskMirror.core;

/**
 * Names a file in one user's space; an sk of 0 means none.
 */
public class DiskMirrorRequest {
    final int userId;
    final Type type;
    int sk;
    String fileName;

    private DiskMirrorRequest(int userId, Type type) {
        this.userId = userId;
        this.type = type;
    }

    public static DiskMirrorRequest getUrls(int userId, Type type) {
        return new DiskMirrorRequest(userId, type);
    }

    public DiskMirrorRequest setSk(int sk) {
        this.sk = sk;
        return this;
    }

    public DiskMirrorRequest setFileName(String fileName) {
        this.fileName = fileName;
        return this;
    }
}
