// Stand-in for the maker's disk-mirror client library (not served by any registry): the calls this library makes.
package top.elvavia.diskMirror.core;

import top.elvavia.diskMirror.conf.Config;

/**
 * The ways to reach a disk-mirror store.
 */
public enum DiskMirror {
    /**
     * Over HTTP, at the server named by the config's fs.defaultFS.
     */
    DiskMirrorHttpAdapter;

    public Adapter getAdapter(Config config) {
        return new Adapter(String.valueOf(config.get("fs.defaultFS")));
    }
}
