package com.selvono.remind.entity;

/**
 * One local reminder as stored in the remind_event table: the schedule id, the alarm time
 * ("yyyy-MM-dd HH:mm") and the text shown when it fires.
 */
public class RemindEvent {
    private String id;
    private String alarmTime;
    private String description;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAlarmTime() {
        return alarmTime;
    }

    public void setAlarmTime(String alarmTime) {
        this.alarmTime = alarmTime;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Two events are the same when all three values match; RemindUtil uses this to skip
     * duplicate rows.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof RemindEvent)) {
            return false;
        }
        RemindEvent other = (RemindEvent) o;
        return same(id, other.id) && same(alarmTime, other.alarmTime) && same(description, other.description);
    }

    @Override
    public int hashCode() {
        int h = id == null ? 0 : id.hashCode();
        h = 31 * h + (alarmTime == null ? 0 : alarmTime.hashCode());
        return 31 * h + (description == null ? 0 : description.hashCode());
    }

    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
