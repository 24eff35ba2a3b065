// Stand-in for the platform's customized input: the job reads createIterator's arrays (in
// getRowMeta's field order) and then calls close.
package kd.bos.algo;

import java.util.Iterator;

public interface CustomizedInput extends Input {
    Iterator<Object[]> createIterator();

    void close();
}
