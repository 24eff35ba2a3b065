package kd.epm.epbs.common.member.f7;

public class F7TreeUtils {
}
