package dk.dravavia.swanmobile.uiddialog;

import dk.dravavia.swanmobile.core.View;

/**
 * Lets the UID be pushed into the dialog without reaching into its views.
 */
public interface UidSettingsDialogFragmentView extends View {
    void setUid(String uid);
}
