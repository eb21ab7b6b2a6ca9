/*
 * Declares how the log settings dialog's three fields are filled from outside.
 */
package dk.dravavia.swanmobile.dialog;

import dk.dravavia.swanmobile.core.View;

public interface LogSettingsDialogFragmentView extends View {

    void setFilename(String filename);

    void setEmail(String email);

    void setLogEnable(boolean value);
}
