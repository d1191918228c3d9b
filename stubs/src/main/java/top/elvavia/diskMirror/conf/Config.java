// Stand-in for the maker's disk-mirror client library (not served by any registry): the calls this library makes.
package top.elvavia.diskMirror.conf;

import java.util.HashMap;

/**
 * Adapter settings by key; "fs.defaultFS" is the base URL of the disk-mirror server.
 */
public class Config extends HashMap<String, Object> {
}
