/*
 * Read-only record of one race entry for display. All eleven fields are strings, including the
 * times and status, so any parsing or comparison of them is left to callers. No method here sets
 * them, so they stay null unless something fills the private fields by reflection.
 */
package com.lanvifen.race.entity;

public class RaceCenterEntity {
    private String title;
    private String stuType;
    private String status;
    private String user_end;
    private String label;
    private String signupEnd;
    private String process;
    private String periodName;
    private String gradeName;
    /**
     * startTime and endTime are kept as raw strings, and no format is enforced here.
     */
    private String startTime;
    private String endTime;

    public String getTitle() {
        return title;
    }

    public String getStuType() {
        return stuType;
    }

    public String getStatus() {
        return status;
    }

    public String getUser_end() {
        return user_end;
    }

    public String getLabel() {
        return label;
    }

    public String getSignupEnd() {
        return signupEnd;
    }

    public String getProcess() {
        return process;
    }

    public String getPeriodName() {
        return periodName;
    }

    public String getGradeName() {
        return gradeName;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getEndTime() {
        return endTime;
    }
}
