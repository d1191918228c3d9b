// Stand-in for the maker's disk-mirror client library (not served by any registry): the calls this library makes.
package top.elvavia.diskMirror.core;

/**
 * The kind of a stored file.
 */
public enum Type {
    Binary
}
