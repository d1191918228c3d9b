/*
 * Wraps a disk-mirror HTTP adapter set up for one user, and hands out requests preset with that
 * user's id, the binary type and the sk. LyMblApi builds it from its config, and saveArticle uses
 * the adapter and the request together to upload a cover.
 */
package top.elvavia.codeBook.api.lyMbl;

import top.elvavia.diskMirror.conf.Config;
import top.elvavia.diskMirror.core.Adapter;
import top.elvavia.diskMirror.core.DiskMirror;
import top.elvavia.diskMirror.core.DiskMirrorRequest;
import top.elvavia.diskMirror.core.Type;

public class DiskMirrorApi {
    private final Adapter adapter;
    private final User user;
    private final int sk;

    DiskMirrorApi(String systemToken, int sk, User user) {
        Config config = new Config();
        config.put("fs.defaultFS", systemToken);
        adapter = DiskMirror.DiskMirrorHttpAdapter.getAdapter(config);
        this.user = user;
        this.sk = sk;
    }

    public DiskMirrorRequest getDiskMirrorRequest() {
        return DiskMirrorRequest.getUrls(user.getId(), Type.Binary).setSk(sk);
    }

    public Adapter getAdapter() {
        return adapter;
    }

}
