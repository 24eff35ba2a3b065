/*
 * Maps a source app number to the fully qualified names of the aspect service interfaces for each
 * operation; every constant overrides the four abstract getters, and EMR returns the same name for
 * both plain and extended rd saves.
 */
package kd.epm.epbs.business.aspectservice;

public enum AopServiceEnum {

	EMR {
		@Override
        public String aop_rdSave() {
            return "kd.epm.emr.business.aspect.IEmrRdSaveAspectService";
        }

        @Override
        public String aop_rdSaveExt() {
            return "kd.epm.emr.business.aspect.IEmrRdSaveAspectService";
        }

        @Override
        public String aop_rule(){
            return "kd.epm.emr.business.aspect.IEmrRuleExecuteAspectService";
        }

        @Override
        public String aop_olapSave() {
            return "kd.epm.emr.business.aspect.IEmrOlapSaveAspectService";
        }
	};

    public abstract  String aop_rdSave();

    public abstract String aop_rdSaveExt();

    public abstract String aop_rule();

    public abstract String aop_olapSave();

	/**
	 * Matches constant names ignoring case, so "emr" finds EMR; a null or unmatched name returns
	 * null.
	 */
	public static AopServiceEnum getEnum(String name) {
        for (AopServiceEnum aopServiceEnum : AopServiceEnum.values()) {
            if (aopServiceEnum.name().equalsIgnoreCase(name)){
            	return aopServiceEnum;
			}
        }
		return null;
	}

}
