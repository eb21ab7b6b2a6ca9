package dk.dravavia.swanmobile.logging;

/**
 * One log entry. Its text form is the line written to the log file.
 */
public class Message {
    private final String level;
    private final String tag;
    private final String description;
    private String dateTime;

    public Message(String level, String tag, String description) {
        this.level = level;
        this.tag = tag;
        this.description = description;
    }

    public void setDateTime(String dateTime) {
        this.dateTime = dateTime;
    }

    @Override
    public String toString() {
        return dateTime + " " + level + "/" + tag + ": " + description;
    }
}
