/*
 * Setters through which the log settings dialog's fields are filled.
 */
package dk.dravavia.swanmobile.logdialog;

import dk.dravavia.swanmobile.core.View;

public interface LogSettingsDialogFragmentView extends View {

    void setFilename(String filename);
    void setEmail(String email);
    void setLogEnable(boolean logEnable);
}
