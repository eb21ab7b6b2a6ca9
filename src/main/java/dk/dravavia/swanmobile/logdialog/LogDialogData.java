/*
 * Holds the log dialog's file name, email and enabled flag without setters; values are gathered
 * through the chained Builder setters and fixed by build.
 */
package dk.dravavia.swanmobile.logdialog;

public class LogDialogData {

    private String filename;
    private String email;
    private Boolean logEnable;

    public LogDialogData(Builder builder){
        filename = builder.filename;
        email = builder.email;
        logEnable = builder.logEnable;
    }

    public String getFilename() {
        return filename;
    }

    public String getEmail() {
        return email;
    }

    /**
     * Boxed, so it returns null when the Builder's setLogEnable was never called.
     */
    public Boolean getLogEnable() {
        return logEnable;
    }

    public static class Builder{
        private String filename;
        private String email;
        private Boolean logEnable;

        public Builder(){}

        public Builder setFilename(String filename) {
            this.filename = filename;
            return this;
        }

        public Builder setEmail(String email) {
            this.email = email;
            return this;
        }

        public Builder setLogEnable(Boolean logEnable) {
            this.logEnable = logEnable;
            return this;
        }

        /**
         * Any field not set stays null in the result.
         */
        public LogDialogData build(){
            return new LogDialogData(this);
        }
    }
}
