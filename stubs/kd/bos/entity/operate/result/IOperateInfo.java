// Stand-in for the platform's contract of one operation message.
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

public interface IOperateInfo {
    String getErrorCode();

    ErrorLevel getLevel();

    Object getPkValue();

    String getMessage();

    String getTitle();

    String getEntityKey();
}
