// Stand-in for the host platform: string values a form keeps between events.
package kd.bos.form;

public interface IPageCache {
    /** The value kept under the key, or null. */
    String get(String key);

    void put(String key, String value);

    void remove(String key);
}
