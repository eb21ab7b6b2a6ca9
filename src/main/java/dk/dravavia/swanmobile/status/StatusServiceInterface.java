/*
 * Lets StatusService tell the presenter that the group sign-out has ended.
 */
package dk.dravavia.swanmobile.status;

public interface StatusServiceInterface {
    void groupSignOutFinished();
}
