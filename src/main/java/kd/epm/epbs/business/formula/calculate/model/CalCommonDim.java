/*
 * Serializable value object linking a dimension code to the formula field that stands in for it,
 * that field's display name, the entity owning the field, and optionally one member of the
 * dimension. All fields are mutable through setters, so an instance can be refilled after it is
 * built.
 */
package kd.epm.epbs.business.formula.calculate.model;

import java.io.Serializable;

public class CalCommonDim implements Serializable {
    private static final long serialVersionUID = -1018993426318399382L;

    /** 维度编码 **/
    private String dimNum;

    /** 公式字段名称 如 OriginCurrencyNumber **/
    private String fieldNum;
    /** 公式字段名称 如 原币编码 **/
    private String fieldName;

    /** 字段所属实体，主表：FactTable, 从表：Entry.Name **/
    private String entity;

    /** 某个维度在公式等效字段中的成员，这个member可能是在指定维度下的 **/
    private CalMember member;

    /**
     * Leaves member null; use the five-argument constructor or setMember when a member is known.
     */
    public CalCommonDim(String dimNum, String fieldNum, String fieldName, String entity) {
        this.dimNum = dimNum;
        this.fieldNum = fieldNum;
        this.fieldName = fieldName;
        this.entity = entity;
    }

    /**
     * Delegates the four shared fields to the other constructor, then attaches the member.
     */
    public CalCommonDim(String dimNum, String fieldNum, String fieldName, String entity, CalMember calMember) {
        this(dimNum, fieldNum, fieldName, entity);
        this.member = calMember;
    }

    public String getDimNum() {
        return dimNum;
    }

    public void setDimNum(String dimNum) {
        this.dimNum = dimNum;
    }

    public String getFieldNum() {
        return fieldNum;
    }

    public void setFieldNum(String fieldNum) {
        this.fieldNum = fieldNum;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getEntity() {
        return entity;
    }

    public void setEntity(String entity) {
        this.entity = entity;
    }

    public CalMember getMember() {
        return member;
    }

    public void setMember(CalMember member) {
        this.member = member;
    }
}
