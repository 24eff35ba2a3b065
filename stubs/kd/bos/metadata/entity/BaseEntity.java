// Stand-in for the platform's designed base entity (the header entity of base data).
package kd.bos.metadata.entity;

public class BaseEntity extends EntityItem {
    private static final long serialVersionUID = 1L;
}
