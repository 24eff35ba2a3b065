/*
 * Serializable base for permission member rows, holding a long id and a sequence number; the
 * no-arg constructor leaves both at 0 for the setters to fill.
 */
package kd.epm.epbs.business.permission.bean;

import java.io.Serializable;

public class PermMemberBean implements Serializable {


    private static final long serialVersionUID = 8108941808788124027L;
    private long pkId;

    private int seq;


    public PermMemberBean(long pkId){
        this.pkId = pkId;
    }

    public PermMemberBean(){
    }

    public long getPkId() {
        return pkId;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }
    public void setPkId(long pkId) {
        this.pkId = pkId;
    }
}
