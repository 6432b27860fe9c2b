/*
 * Computes an int once through computeValue and caches it for both getters; a computed -1 equals
 * the unset marker, so it is recomputed on each call.
 */
package unnamed;

public abstract class CachedIntValue {

    //-1 表示尚未计算
    private int cachedValue = -1;
    protected abstract int computeValue();
    public final boolean isPositive(){
        if (cachedValue==-1) cachedValue = computeValue();//初始化得到是否可用
        return (cachedValue>0);
    }
    public final int getValue(){
        if (cachedValue ==-1) cachedValue = computeValue();
        return cachedValue;
    }
}
