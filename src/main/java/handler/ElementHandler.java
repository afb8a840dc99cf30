package handler;

/**
 * Handles one child element of a widget; MeshImage maps each motion tag to one.
 */
public interface ElementHandler {
    Object apply(Object element);
}
