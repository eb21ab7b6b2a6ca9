/*
 * Holds the log settings (file name, e-mail address, whether logging is on) as a read-only
 * snapshot. It is assembled through the nested builder, whose set calls chain and whose build
 * copies the collected values into a new instance.
 */
package dk.dravavia.swanmobile.dialog;

public class LogDialogData {

    private String filename;
    private String email;
    /**
     * This field is boxed, so it stays null when the builder never set it, and callers that unbox
     * it must handle that case.
     */
    private Boolean logEnable;

    public LogDialogData(Builder builder) {
        this.filename = builder.filename;
        this.email = builder.email;
        this.logEnable = builder.logEnable;
    }

    public String getFilename() {
        return filename;
    }

    public String getEmail() {
        return email;
    }

    public Boolean getLogEnable() {
        return logEnable;
    }

    /**
     * Fields that are never set stay null in the built object. Each build call makes a new
     * instance from the builder's current values, so one builder can produce several.
     */
    public static class Builder {
        private String filename;
        private String email;
        private Boolean logEnable;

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

        public LogDialogData build() {
            return new LogDialogData(this);
        }
    }
}
