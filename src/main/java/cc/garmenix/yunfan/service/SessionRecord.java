/*
 * Holds one session's id with its start and end times; toString prints them as labelled fields.
 */
package cc.garmenix.yunfan.service;

public class SessionRecord {
  public int sessionId;
  public long startTime;
  public long endTime;

  @Override
  public String toString() {
    return "id:" + sessionId + " " + "start_time:" + startTime + " " + "end_time:" + endTime;
  }
}
