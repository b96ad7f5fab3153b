/*
 * Holds one row of the feedback table as FeedbackDao maps it, with plain getters and setters.
 */
package cc.garmenix.yunfan.db;

public class FeedbackRecord {
    public int getUnread() {
        return unread;
    }

    public void setUnread(int unread) {
        this.unread = unread;
    }

    public void setCreationDate(String creationDate) {
        this.creationDate = creationDate;
    }

    public int getCaseId() {
        return caseId;
    }

    public void setCaseId(int caseId) {
        this.caseId = caseId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getCreationDate() {
        return creationDate;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Not unique here; FeedbackDao updates and deletes every row that shares a caseid.
     */
    private int caseId;

    private String creationDate;
    private String title;
    private int unread;
}
