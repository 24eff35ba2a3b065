// Stand-in for the platform's scheduled task: keeps the progress and custom data the task feeds
// back, so the start (host.Run) can print them.
package kd.bos.schedule.executor;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

public abstract class AbstractTask {
    private final List<Map<String, Object>> progress = new ArrayList<>();
    private final List<Map<String, Object>> customData = new ArrayList<>();
    private boolean stop;

    public abstract void execute(RequestContext requestContext, Map<String, Object> map) throws KDException;

    protected void feedbackProgress(int percent) {
        feedbackProgress(percent, null, null);
    }

    protected void feedbackProgress(int percent, String desc, Map<String, Object> data) {
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("progress", percent);
        if (desc != null) {
            p.put("desc", desc);
        }
        if (data != null) {
            p.put("data", data);
        }
        progress.add(p);
    }

    protected void feedbackCustomdata(Map<String, Object> data) {
        customData.add(data);
    }

    public boolean isStop() {
        return stop;
    }

    public void stop() {
        stop = true;
    }

    public List<Map<String, Object>> getProgress() {
        return progress;
    }

    public List<Map<String, Object>> getCustomData() {
        return customData;
    }
}
