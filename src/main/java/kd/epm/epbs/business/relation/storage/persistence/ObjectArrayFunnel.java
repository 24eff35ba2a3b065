/*
 * Feeds each element of an object array into a Guava hash sink and writes a comma byte after every
 * element. A null becomes a zero byte, a String becomes its raw chars, an Integer becomes four int
 * bytes, and anything else becomes the UTF-8 bytes of its toString.
 */
package kd.epm.epbs.business.relation.storage.persistence;

import com.google.common.hash.Funnel;
import com.google.common.hash.PrimitiveSink;

import java.nio.charset.StandardCharsets;

/**
 * 对象数组漏斗，将对象数组的各元素依次写入哈希输入，元素之间以逗号分隔
 */
public class ObjectArrayFunnel implements Funnel<Object[]> {

    @Override
    public void funnel(Object[] from, PrimitiveSink into) {
        for(Object obj : from) {
            if(obj == null){
                into.putByte((byte)0);
            } else if(obj instanceof String){
                into.putUnencodedChars((String) obj);
            } else if(obj instanceof Integer){
                into.putInt((int) obj);
            } else {
                into.putBytes(obj.toString().getBytes(StandardCharsets.UTF_8));
            }

            // The separator keeps neighbouring values apart, so ("ab","c") hashes "ab,c," and
            // ("a","bc") hashes "a,bc,".
            into.putByte((byte)',');
        }
    }
}
