package kd.epm.epbs.common.member.f7;

public abstract class AbstractMemberF7Parameter implements java.io.Serializable {
}
