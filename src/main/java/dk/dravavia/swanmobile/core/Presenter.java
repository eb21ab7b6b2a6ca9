/*
 * Presenter contract typed to a View, told when its view attaches and detaches.
 */
package dk.dravavia.swanmobile.core;

public interface Presenter<T extends View> {
    void onViewAttached(T view);

    void onViewDetached();
}
