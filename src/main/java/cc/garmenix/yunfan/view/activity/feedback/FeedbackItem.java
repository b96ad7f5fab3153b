/*
 * A plain holder filled through setters and read by FeedbackAdapter for its role, content and
 * time.
 */
package cc.garmenix.yunfan.view.activity.feedback;

/**
 * One message of a feedback case. Role 0 is the user's own message, any other the staff's.
 */
public class FeedbackItem {
    /**
     * FeedbackAdapter only compares this to 0, so every non-zero value renders the same way.
     */
    private int role;
    private String content;
    private int caseId;
    /**
     * Displayed exactly as given; nothing here parses or formats it.
     */
    private String time;

    public int getRole() {
        return role;
    }

    public void setRole(int role) {
        this.role = role;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setCaseId(int caseId) {
        this.caseId = caseId;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }
}
