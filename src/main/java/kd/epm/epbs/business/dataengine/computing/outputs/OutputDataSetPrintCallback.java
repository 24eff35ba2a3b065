/*
 * Prints the rows of each dataset output of a finished job, to a per-output log file when one can
 * be opened and to the application log otherwise. access turns each DataSetOutput key into a
 * file-name suffix, opens an appending writer for it through getWriter, reads the dataset from the
 * session and writes each row as name=value pairs in blocks. Writers live only for one call and
 * are closed in finally, which also counts down the optional latch so a waiting thread is released
 * even when printing fails.
 */
package kd.epm.epbs.business.dataengine.computing.outputs;

import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Output;
import kd.bos.algo.Row;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.JobSession;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.dataengine.computing.FuncEnv;
import kd.epm.epbs.business.dataengine.computing.OutputCallback;

public class OutputDataSetPrintCallback implements OutputCallback {
    private static final Log log = LogFactory.getLog(OutputDataSetPrintCallback.class);
    /**
     * When false, fields whose names start with FuncEnv.SYS_ENV_KEY are left out of the printed
     * rows.
     */
    private final boolean printEnv;
    private CountDownLatch latch=null;
    /**
     * 计算日志输出文件
     */
    private final String logFile;

    public OutputDataSetPrintCallback(boolean printEnv, String logFile) {
        this.printEnv = printEnv;
        this.logFile=logFile;
    }

    //传入CountDownLatch，输出完成后计数减一
    public OutputDataSetPrintCallback(boolean printEnv, CountDownLatch latch, String logFile) {
        this.printEnv = printEnv;
        this.latch= latch;
        this.logFile=logFile;
    }

    @Override
    public void access(JobSession session, Map<String, Output> outputs) {
        // A null writer marks a file that could not be opened; that output then goes to the
        // application log instead.
        Map<String,FileWriter> writers=new HashMap<>(4);
        try{
            for(Map.Entry<String, Output> entry : outputs.entrySet()){
                Output out = entry.getValue();
                if(out instanceof DataSetOutput){
                    String key=entry.getKey();
                    // Keys that differ only in a slash, dot or equals sign map to the same suffix
                    // and share one writer.
                    key=key.replace("/","_");
                    key=key.replace(".","_");
                    key=key.replace("=","_");
                    if(StringUtils.isNotEmpty(logFile) && !writers.containsKey(key)){
                        // The suffix goes before the last extension, e.g. "calc.log" with key
                        // "a/b" gives "calc.a_b.log", and "calc" with no dot gives "calc.a_b".
                        int pos=logFile.lastIndexOf(".");
                        if(pos<0){
                            pos=logFile.length();
                        }
                        writers.put(key, getWriter(logFile.substring(0, pos) + "." + key+ logFile.substring(pos)));
                    }

                    StringBuilder line=new StringBuilder();
                    try(DataSet rows = session.readDataSet(((DataSetOutput)out).getId())){
                        //空数据集不输出
                        if (null == rows || rows.isEmpty()) {
                            // Skipping here also skips the final write below, so an empty or
                            // missing dataset prints nothing at all.
                            continue;
                        }
                        int lines=0;
                        for(Row r : rows){
                            int idx=0;
                            int size=r.size();
                            for (Field f : rows.getRowMeta().getFields()){
                                if(printEnv || !f.getName().startsWith(FuncEnv.SYS_ENV_KEY)){
                                    line.append(f.getName());
                                    line.append("=");
                                    // idx counts printed fields only; once it reaches the row
                                    // size, the remaining values print as "null".
                                    if(idx<size){
                                        line.append(r.getString(f.getName()));
                                    }else{
                                        line.append("null");
                                    }
                                    line.append(", ");
                                    idx++;
                                }
                            }
                            line.append("\r\n");
                            //分批输出数据到日志文件
                            if(lines>49){
                                if(null!=writers.get(key)){
                                    writers.get(key).write(line + "\r\n");
                                }else{
                                    log.info("=====  [\r\n" + line + "\r\n]");
                                }
                                line = new StringBuilder();
                                lines=0;
                            }else{
                                lines++;
                            }
                        }
                    }

                    // Writes the rows left after the last full block; after an exact multiple of
                    // 51 rows only a line break or an empty bracket pair is emitted.
                    if(!writers.isEmpty() && null!=writers.get(key)){
                        writers.get(key).write(line + "\r\n");
                    }else{
                        log.info("=====  [\r\n" + line + "\r\n]");
                    }
                }
            }
        } catch (Exception e) {
            log.error(e.getMessage());
        } finally{
            for(Map.Entry<String,FileWriter> ws:writers.entrySet()) {
                close(ws.getValue());
            }

            if (null!=latch){
                latch.countDown();
            }
        }
    }

    /**
     * Append mode keeps earlier file content; an empty path or an open failure gives null.
     */
    private FileWriter getWriter(String filePath){
        if(StringUtils.isEmpty(filePath)){
            return null;
        }

        FileWriter file=null;
        try {
            file= new FileWriter(filePath, true);
        } catch (IOException e) {
            log.error(e.getMessage());
            file=null;
        }

        return file;
    }

    private void close(FileWriter writer){
        if(null!=writer){
            try {
                writer.close();
            } catch (IOException e) {
                log.error(e.getMessage());
            }
        }
    }
}
