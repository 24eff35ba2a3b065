/*
 * Shows a child page from a parent FormView and takes the child's first plug-in as a
 * ProviderPlugin. sendMessage to the parent's form id produces a client action on the parent whose
 * param is a serialized EpbsOperationResult. sendCommand makes the parent's plug-in record the
 * text among the parent's messages.
 */
package kd.epm.epbs.business.spi.inet;

import static org.junit.Assert.assertEquals;

import java.util.Collections;

import org.junit.Test;

import host.caller.page.ProviderPlugin;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.epm.epbs.common.page.InteractivePageUtil;
import kd.epm.epbs.common.util.EpbsOperationResult;
import kd.epm.epbs.common.util.ObjectSerialUtil;

/**
 * A page's plug-in sends its parent page's plug-in a message, whose answer goes back through
 * the parent's client, and another command, which the parent's plug-in runs.
 */
public class InetConsumerServiceTest {

    @Test
    public void parentPageAnswersTheMessageAndRunsTheCommand() {
        FormShowParameter parentPage = new FormShowParameter();
        parentPage.setFormId("caller_parentpage");
        FormView parent = new FormView(parentPage);
        FormShowParameter childPage = new FormShowParameter();
        childPage.setFormId("caller_childpage");
        parent.showForm(childPage);
        ProviderPlugin provider = (ProviderPlugin) InteractivePageUtil.getPlugIns(parent.getView(childPage.getPageId())).get(0);

        provider.sendMessage("caller_parentpage", new ProviderPlugin.Message("hello"));
        // The answer is the string param of the parent's first client action, deserialized to the
        // result, whose data is the parent's page id plus " received hello".
        EpbsOperationResult<?> answer = (EpbsOperationResult<?>) ObjectSerialUtil.deSerializedBytes((String) parent.getClientActions().get(0).getParam());
        assertEquals(parent.getPageId() + " received hello", answer.getData());

        provider.sendCommand("showText", new ProviderPlugin.Message("refresh"));
        assertEquals(Collections.singletonList("refresh"), parent.getMessages());
    }
}
