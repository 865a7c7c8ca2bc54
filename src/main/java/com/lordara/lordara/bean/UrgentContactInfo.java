/*
 * Holds an urgent contact's name, relation, phone and mail address as plain get/set fields, with
 * value equality over all four so equal contacts can be matched or deduplicated in collections.
 */
package com.lordara.lordara.bean;

/**
 * 紧急联系人信息
 */
public class UrgentContactInfo {

	private String name;
	private String relation;  //关系
	private String phone;
	private String emil;//邮箱

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getRelation() {
		return relation;
	}

	public void setRelation(String relation) {
		this.relation = relation;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getEmil() {
		return emil;
	}

	public void setEmil(String emil) {
		this.emil = emil;
	}

	/**
	 * Two contacts are equal only when they are of the same class and name, relation, phone and
	 * emil each match, with two nulls counting as a match; the getClass check means a subclass
	 * instance is never equal to a plain one.
	 */
	@Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        UrgentContactInfo that = (UrgentContactInfo) o;

        if (name != null ? !name.equals(that.name) : that.name != null) return false;
        if (relation != null ? !relation.equals(that.relation) : that.relation != null)
            return false;
        if (phone != null ? !phone.equals(that.phone) : that.phone != null) return false;
        return !(emil != null ? !emil.equals(that.emil) : that.emil != null);
    }

    /**
     * Combines the same four fields as equals with the multiplier 31, null counting as 0, so
     * contacts that are equal always get equal hashes.
     */
    @Override
    public int hashCode() {
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + (relation != null ? relation.hashCode() : 0);
        result = 31 * result + (phone != null ? phone.hashCode() : 0);
        result = 31 * result + (emil != null ? emil.hashCode() : 0);
        return result;
    }
}
