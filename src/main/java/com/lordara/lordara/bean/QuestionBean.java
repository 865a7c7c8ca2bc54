package com.lordara.lordara.bean;

/**
 * One question of a line's questionnaire. status holds the answer: 1 yes, 0 no, -1 not answered.
 */
public class QuestionBean {
    private String id;
    private String question;
    private int status = -1;

    public String getId() {
        return id;
    }
    public String getQuestion() {
        return question;
    }
    public int getStatus() {
        return status;
    }
    public void setStatus(int status) {
        this.status = status;
    }
}
