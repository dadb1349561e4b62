/*
 * Something that can be attached to an arbitrary object handed to it.
 */
package unnamed;

public interface PluginAttachable {
    void attach(Object obj);
}
