package dk.dravavia.swanmobile.status;

/**
 * Interface for defining the general behaviour and requirements of status dialogs.
 */
public interface StatusDialogView {

    /**
     * Passes the uid the dialog should now use; nothing is returned.
     */
    void updateUid(String uid);
}
