/*
 * Holds the four instruction texts shown for an outdoor activity; each is a plain string, set and
 * read as is with no parsing or checks.
 */
package com.lordara.lordara.bean;

/**
 * 活动说明数据bean
 * */
public class OutdoorsActiviteInstruction {

    private String enroll_instruction;//报名须知
    private String fee_instruction;//费用说明
    private String equip_instruction;//装备须知
    private String liability_instruction;//免责声明
    public String getEnroll_instruction() {
        return enroll_instruction;
    }
    public void setEnroll_instruction(String enroll_instruction) {
        this.enroll_instruction = enroll_instruction;
    }
    public String getEquip_instruction() {
        return equip_instruction;
    }
    public void setEquip_instruction(String equip_instruction) {
        this.equip_instruction = equip_instruction;
    }
    public String getFee_instruction() {
        return fee_instruction;
    }
    public void setFee_instruction(String fee_instruction) {
        this.fee_instruction = fee_instruction;
    }
    public String getLiability_instruction() {
        return liability_instruction;
    }
    public void setLiability_instruction(String liability_instruction) {
        this.liability_instruction = liability_instruction;
    }
    /**
     * Lists all four texts with their field names; a text that was never set prints as null.
     */
    @Override
    public String toString() {
        return "OutdoorsActiviteInstruction{" +
                "enroll_instruction='" + enroll_instruction + '\'' +
                ", fee_instruction='" + fee_instruction + '\'' +
                ", equip_instruction='" + equip_instruction + '\'' +
                ", liability_instruction='" + liability_instruction + '\'' +
                '}';
    }
}
