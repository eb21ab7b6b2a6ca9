/*
 * Empty marker interface that bounds the view type a Presenter accepts.
 */
package dk.dravavia.swanmobile.core;

public interface View { }
