/*
 * Single-method contract that turns an input of type T into a result R.
 */
package kd.epm.epbs.business.spi;

public interface ISpiService<T,R> {

    public R execute(T t);

}
