/*
 * Holds a single UID and cannot be changed once built through the nested Builder; the uid stays
 * null if setUid is never called.
 */
package dk.dravavia.swanmobile.uiddialog;

public class UidDialogData {
    private String uid;

    public UidDialogData(Builder builder) {
        this.uid = builder.uid;
    }

    public static class Builder {
        private String uid;

        public Builder setUid(String uid) {
            this.uid = uid;
            return this;
        }

        public UidDialogData build() {
            return new UidDialogData(this);
        }
    }

    public String getUid() {return uid;}
}
