// Stand-in for the platform's job engine entry: sessions that run in process.
package kd.bos.algox;

public class AlgoX {
    public static JobSession createSession(String name, String title) {
        return new JobSession(name, title);
    }
}
