package com.lordara.lordara.bean;

/**
 * One answer sent back for a QuestionBean: its id and the chosen value.
 */
public class AnswerBean {
    private String id;
    private int value;

    public void setId(String id) {
        this.id = id;
    }
    public void setValue(int value) {
        this.value = value;
    }
}
