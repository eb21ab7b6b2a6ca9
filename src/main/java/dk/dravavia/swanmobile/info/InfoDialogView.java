/*
 * Receives edits from the log settings dialog and its send-log request.
 */
package dk.dravavia.swanmobile.info;

 public interface InfoDialogView {

     void updateFilename(String filename);

     void updateEmail(String Email);

     void updateLogEnable(Boolean logEnable);

     void sendEmail();
}
