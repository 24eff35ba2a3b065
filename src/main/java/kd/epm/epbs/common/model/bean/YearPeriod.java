package kd.epm.epbs.common.model.bean;

public class YearPeriod implements java.io.Serializable {
}
