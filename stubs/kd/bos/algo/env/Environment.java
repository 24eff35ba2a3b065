// Stand-in for the platform's algo environment: the named scope a data set is created in.
package kd.bos.algo.env;

public interface Environment {
    String getName();
}
