package kd.epm.epbs.common.member.f7;

public class SelectedData implements java.io.Serializable {
}
