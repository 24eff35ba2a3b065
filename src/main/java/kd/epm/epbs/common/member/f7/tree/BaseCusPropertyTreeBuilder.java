package kd.epm.epbs.common.member.f7.tree;

public abstract class BaseCusPropertyTreeBuilder {
}
