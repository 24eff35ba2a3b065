/*
 * VLA account base info, sent as JSON by FahService. There the cube code fills both vlaNumber and
 * vlaTableName, and vlaDescription is set to an empty string.
 */
package kd.epm.epbs.business.model.bizmodel.fah.vo;

public class FahVlaBaseInfo {

    public String vlaNumber;

    public String vlaDisplayName;

    public String vlaDescription;

    public String vlaTableName;

}
