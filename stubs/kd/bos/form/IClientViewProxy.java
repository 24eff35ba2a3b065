// Stand-in for the platform's client view proxy: the actions a form sends to its client.
package kd.bos.form;

public interface IClientViewProxy {
    void addAction(String actionName, Object param);
}
