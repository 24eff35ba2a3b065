package kd.epm.epbs.common.page;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import kd.epm.epbs.common.page.dispatcher.CustomEventDispatcher;

/**
 * A command one page sends to another: which method of the target form's plug-ins to invoke, with
 * which arguments, and the results the invoked methods return.
 */
public class CommandParam {

    private final String srcEntity;

    private final String target;

    private final String method;

    private final Object[] args;

    private boolean invokeParent;

    private Set<String> targetPageIds = Collections.emptySet();

    private CustomEventDispatcher dispatcher;

    private final List<Object> result = new ArrayList<>();

    public CommandParam(String srcEntity, String target, String method, Object[] args) {
        this.srcEntity = srcEntity;
        this.target = target;
        this.method = method;
        this.args = args == null ? new Object[0] : args;
    }

    /**
     * The target is the sending page's parent.
     */
    public void setIsInvokeParent() {
        this.invokeParent = true;
    }

    /**
     * Limits delivery to these pages of the target form.
     */
    public void setTargetPageIds(Set<String> targetPageIds) {
        this.targetPageIds = targetPageIds == null ? Collections.emptySet() : targetPageIds;
    }

    /**
     * Delivers the command as a custom event instead of a direct call.
     */
    public void setDispatcher(CustomEventDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    public List<Object> getResult() {
        return result;
    }

    /**
     * The form that sent the command.
     */
    public String getSrcEntity() {
        return srcEntity;
    }

    public String getTarget() {
        return target;
    }

    public String getMethod() {
        return method;
    }

    public Object[] getArgs() {
        return args;
    }

    boolean isInvokeParent() {
        return invokeParent;
    }

    Set<String> getTargetPageIds() {
        return targetPageIds;
    }

    CustomEventDispatcher getDispatcher() {
        return dispatcher;
    }
}
