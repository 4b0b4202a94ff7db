/*
 * Serializable model of the race home page: page-level title, period, grade, area, race and stage
 * values sit beside one WorkBookEntity summary and a list of RacesEntity entries. Most fields are
 * strings. In both nested types the count and progress getters, and RacesEntity.getRaceType,
 * instead return ints from CommonUtils.toIntOrDefault with 0 as the default, so the stored text
 * and the value a caller reads differ in type. No method validates or derives anything else, and
 * workBook and races stay null until set.
 */
package com.lanvifen.race.entity;

import com.lanvifen.race.utils.CommonUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class RaceHomePageEntity implements Serializable {

    /**
     * Kept as a long here, while UserInfoEntity keeps its systemTime as a String, so moving the
     * value between the two needs a conversion.
     */
    private long systemTime;
    private String title; //标题
    private String periodId; //学段
    private String periodName; //学段名称
    private String gradeId; //年级
    private String gradeName; //年级名称
    private String areaName; //地区名称
    private String raceId; //比赛id
    /**
     * raceCurrentStage, currentStageId and lastStageId are independent strings; nothing in this
     * class compares the current stage with the last one or keeps them consistent.
     */
    private String raceCurrentStage;//赛事阶段
    private String currentStageId; //赛制id
    private String lastStageId; //最后赛制id
    /**
     * Returned as raw text, unlike RacesEntity.raceType, whose getter converts it to an int with
     * default 0.
     */
    private String baseRaceType; //基础比赛类型
    /**
     * Null until setWorkBook is called; the getter hands back the stored reference itself, so
     * edits through it change this page model.
     */
    private WorkBookEntity workBook; //作业包
    /**
     * Stored and returned as the same list reference, with no copy and no null-to-empty
     * replacement, so callers must handle null.
     */
    private List<RacesEntity> races; //赛事

    public long getSystemTime() {
        return systemTime;
    }

    public void setSystemTime(long systemTime) {
        this.systemTime = systemTime;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPeriodId() {
        return periodId;
    }

    public void setPeriodId(String periodId) {
        this.periodId = periodId;
    }

    public String getPeriodName() {
        return periodName;
    }

    public void setPeriodName(String periodName) {
        this.periodName = periodName;
    }

    public String getGradeId() {
        return gradeId;
    }

    public void setGradeId(String gradeId) {
        this.gradeId = gradeId;
    }

    public String getGradeName() {
        return gradeName;
    }

    public void setGradeName(String gradeName) {
        this.gradeName = gradeName;
    }

    public String getAreaName() {
        return areaName;
    }

    public void setAreaName(String areaName) {
        this.areaName = areaName;
    }

    public String getRaceId() {
        return raceId;
    }

    public void setRaceId(String raceId) {
        this.raceId = raceId;
    }

    public String getRaceCurrentStage() {
        return raceCurrentStage;
    }

    public void setRaceCurrentStage(String raceCurrentStage) {
        this.raceCurrentStage = raceCurrentStage;
    }

    public String getCurrentStageId() {
        return currentStageId;
    }

    public void setCurrentStageId(String currentStageId) {
        this.currentStageId = currentStageId;
    }

    public String getBaseRaceType() {
        return baseRaceType;
    }

    public void setBaseRaceType(String baseRaceType) {
        this.baseRaceType = baseRaceType;
    }

    public WorkBookEntity getWorkBook() {
        return workBook;
    }

    public void setWorkBook(WorkBookEntity workBook) {
        this.workBook = workBook;
    }

    public List<RacesEntity> getRaces() {
        return races;
    }

    public void setRaces(List<RacesEntity> races) {
        this.races = races;
    }

    public String getLastStageId() {
        return lastStageId;
    }

    public void setLastStageId(String lastStageId) {
        this.lastStageId = lastStageId;
    }

    /**
     * Work-book summary: paperNum, questionNum, totalPro and currentPro are public strings whose
     * getters return ints, while every other field is private and exposed unchanged.
     */
    public static class WorkBookEntity implements Serializable {
        private String bookTitle; //作业包标题
        private String bookUrl; //作业包图片
        /**
         * Public, so the raw text can be read or written directly; getPaperNum and the other three
         * int getters convert it on each call instead of caching a number.
         */
        public String paperNum; //共多少套
        public String questionNum; //共回答多少题
        private String bookSup;
        public String totalPro;
        public String currentPro;
        private String bookStatus;
        /**
         * Prices stay as text; no arithmetic, rounding or currency handling happens in this class.
         */
        private String bookPrice; //作业包价格
        private String bookOriPrice; //作业包原价
        /**
         * buyNum and noFreeCount are counts held as strings with string getters, unlike paperNum
         * and questionNum, which are read as ints.
         */
        private String buyNum; //购买人数
        private String noFreeCount; //可购买潜在人数
        /**
         * Null until set and returned by reference, so a url added to the returned list shows up
         * in this object.
         */
        private ArrayList<String> videoUrls; //视频url

        public ArrayList<String> getVideoUrls() {
            return videoUrls;
        }

        public void setVideoUrls(ArrayList<String> videoUrls) {
            this.videoUrls = videoUrls;
        }

        public String getBookOriPrice() {
            return bookOriPrice;
        }

        public void setBookOriPrice(String bookOriPrice) {
            this.bookOriPrice = bookOriPrice;
        }

        public String getBookTitle() {
            return bookTitle;
        }

        public void setBookTitle(String bookTitle) {
            this.bookTitle = bookTitle;
        }

        /**
         * The setter takes a String but this getter returns an int from
         * CommonUtils.toIntOrDefault(paperNum, 0), so get and set types differ and 0 is the
         * default argument supplied.
         */
        public int getPaperNum() {
            return CommonUtils.toIntOrDefault(paperNum, 0);
        }

        public void setPaperNum(String paperNum) {
            this.paperNum = paperNum;
        }

        public int getQuestionNum() {
            return CommonUtils.toIntOrDefault(questionNum, 0);
        }

        public void setQuestionNum(String questionNum) {
            this.questionNum = questionNum;
        }

        public String getBookSup() {
            return bookSup;
        }

        public void setBookSup(String bookSup) {
            this.bookSup = bookSup;
        }

        /**
         * Converted on every call with default 0; the class stores no ratio of currentPro to
         * totalPro and does not check that currentPro stays at or below totalPro.
         */
        public int getTotalPro() {
            return CommonUtils.toIntOrDefault(totalPro, 0);
        }

        public void setTotalPro(String totalPro) {
            this.totalPro = totalPro;
        }

        public int getCurrentPro() {
            return CommonUtils.toIntOrDefault(currentPro, 0);
        }

        public void setCurrentPro(String currentPro) {
            this.currentPro = currentPro;
        }

        public String getBookStatus() {
            return bookStatus;
        }

        public void setBookStatus(String bookStatus) {
            this.bookStatus = bookStatus;
        }

        public String getBookPrice() {
            return bookPrice;
        }

        public void setBookPrice(String bookPrice) {
            this.bookPrice = bookPrice;
        }

        public String getBuyNum() {
            return buyNum;
        }

        public void setBuyNum(String buyNum) {
            this.buyNum = buyNum;
        }

        public String getNoFreeCount() {
            return noFreeCount;
        }

        public void setNoFreeCount(String noFreeCount) {
            this.noFreeCount = noFreeCount;
        }

        public String getBookUrl() {
            return bookUrl;
        }

        public void setBookUrl(String bookUrl) {
            this.bookUrl = bookUrl;
        }
    }

    /**
     * One race entry: it repeats the work-book fields at race level and adds race url, score,
     * level, title, type, time window, recording and video urls, join flag and timing values.
     */
    public static class RacesEntity implements Serializable {
        private String raceUrl; //比赛链接
        private String raceScore; //档位分数
        private String raceLevel; //档位
        private String raceTitle; //赛事标题
        private String raceType; //比赛类型
        /**
         * Start and end times stay as unparsed strings; nothing here checks their format or that
         * endTime comes after startTime.
         */
        private String startTime; //活动开始时间
        private String endTime; //活动结束时间
        public String bookUrl; //作业包图片url
        public String bookTitle; //作业包标题
        /**
         * paperNum, questionNum, totalPro and currentPro are public with int getters but no
         * setters, so their text can only be assigned through the fields.
         */
        public String paperNum; //多少套
        public String questionNum; //多少题
        public String totalPro; //总完成度
        public String currentPro; //当前完成度
        public String bookStatus; //书状态
        public String bookSup; //作业包简介
        public String buyNum; //已购买人数
        public String stageId; //赛制id
        /**
         * Private string flag, not a boolean; its getter returns the text unchanged, so callers
         * compare strings to learn whether the current stage was joined.
         */
        private String haveJoinnowStage; //是否已参加当前赛制
        /**
         * bookPrice, bookOriPrice and noFreeCount are public with no accessors here, unlike the
         * same-named private fields of WorkBookEntity, which have getters and setters.
         */
        public String bookPrice; //作业包现价
        public String bookOriPrice; //作业包原价
        public String noFreeCount;
        /**
         * Both url lists are null until set and returned by reference, not copied.
         */
        private ArrayList<String> soundRecordUrls; //录音url
        private ArrayList<String> videoUrls; //视频url

        /**
         * Submission and total times are strings with plain accessors; no conversion to numbers
         * happens here.
         */
        private String userAutoSubmitTime; //自动提交时间
        private String totalTime; //总时间

        public ArrayList<String> getVideoUrls() {
            return videoUrls;
        }

        public void setVideoUrls(ArrayList<String> videoUrls) {
            this.videoUrls = videoUrls;
        }

        public ArrayList<String> getSoundRecordUrls() {
            return soundRecordUrls;
        }

        public void setSoundRecordUrls(ArrayList<String> soundRecordUrls) {
            this.soundRecordUrls = soundRecordUrls;
        }

        public int getPaperNum() {
            return CommonUtils.toIntOrDefault(paperNum, 0);
        }

        public int getQuestionNum() {
            return CommonUtils.toIntOrDefault(questionNum, 0);
        }

        public int getTotalPro() {
            return CommonUtils.toIntOrDefault(totalPro, 0);
        }

        public int getCurrentPro() {
            return CommonUtils.toIntOrDefault(currentPro, 0);
        }

        public String getRaceLevel() {
            return raceLevel;
        }

        public void setRaceLevel(String raceLevel) {
            this.raceLevel = raceLevel;
        }

        public String getRaceTitle() {
            return raceTitle;
        }

        public void setRaceTitle(String raceTitle) {
            this.raceTitle = raceTitle;
        }

        /**
         * raceType is private and set as a String, but this getter returns an int from
         * CommonUtils.toIntOrDefault with 0 as the default, so the raw text cannot be read back
         * through any accessor.
         */
        public int getRaceType() {
            return CommonUtils.toIntOrDefault(raceType, 0);
        }

        public void setRaceType(String raceType) {
            this.raceType = raceType;
        }

        public String getStartTime() {
            return startTime;
        }

        public void setStartTime(String startTime) {
            this.startTime = startTime;
        }

        public String getEndTime() {
            return endTime;
        }

        public void setEndTime(String endTime) {
            this.endTime = endTime;
        }

        public String getRaceUrl() {
            return raceUrl;
        }

        public void setRaceUrl(String raceUrl) {
            this.raceUrl = raceUrl;
        }

        public String getRaceScore() {
            return raceScore;
        }

        public void setRaceScore(String raceScore) {
            this.raceScore = raceScore;
        }

        public String getHaveJoinnowStage() {
            return haveJoinnowStage;
        }

        public void setHaveJoinnowStage(String haveJoinnowStage) {
            this.haveJoinnowStage = haveJoinnowStage;
        }

        public String getTotalTime() {
            return totalTime;
        }

        public void setTotalTime(String totalTime) {
            this.totalTime = totalTime;
        }

        public String getUserAutoSubmitTime() {
            return userAutoSubmitTime;
        }

        public void setUserAutoSubmitTime(String userAutoSubmitTime) {
            this.userAutoSubmitTime = userAutoSubmitTime;
        }
    }
}
