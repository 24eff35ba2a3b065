// Stand-in for the platform's job settings; the in-process run keeps them for reading.
package kd.bos.algox;

public class JobContext {
    private int parallelism = 1;

    public int getParallelism() {
        return parallelism;
    }

    public void setParallelism(int parallelism) {
        this.parallelism = parallelism;
    }
}
