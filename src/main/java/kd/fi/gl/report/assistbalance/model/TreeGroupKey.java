package kd.fi.gl.report.assistbalance.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.cache.ThreadCache;
import kd.bos.exception.KDBizException;
import kd.fi.gl.exception.GLErrorCode;
import kd.fi.gl.util.MultiIndexTreeCache;

/**
 * 余额表报表树中的分组键值。
 * <p>
 * 实例通过线程缓存复用。
 * </p>
 */
public class TreeGroupKey {

    /**
     * The cache lives per thread under this name, so keys are only shared within one thread.
     */
    private static final String _CACHE_KEY = "fi.gl.assistbalance.treegroupkey.cache";
    public static int INIT_COUNT;

    private final List<Object> assistValues;
    private final Long measureUnitId;
    private final Long currencyId;

    /**
     * 构造函数
     *
     * @param assistValues  核算项
     * @param currencyId    币别
     * @param measureUnitId 计量单位
     */
    private TreeGroupKey(List<Object> assistValues, Long currencyId, Long measureUnitId) {
        // A null assistValues list is rejected. An empty list is allowed.
        if (null == assistValues) {
            throw new KDBizException(GLErrorCode.BIZ_ERR);
        }
        this.assistValues = assistValues;
        this.currencyId = currencyId;
        this.measureUnitId = measureUnitId;
    }

    /**
     * 创建一组树结构的 groupKey 键值<p>
     * 通过线程缓存优化
     *
     * @param assistValues  核算项值
     * @param currencyId    币别
     * @param measureUnitId 计量单位
     * @return 返回合适的值
     */
    static TreeGroupKey retrievalFromCacheOrBuild(List<Object> assistValues, Long currencyId, Long measureUnitId) {
        //线程级缓存，避免重复创建相同的 key
        MultiIndexTreeCache<TreeGroupKey> _keyCache = (MultiIndexTreeCache<TreeGroupKey>) ThreadCache.get(_CACHE_KEY, () -> new MultiIndexTreeCache<>("TreeGroupKey", 100000));
        // The cache path is the assist values, then the currency and the unit, each in its own
        // place even when null, so a currency id and an equal unit id never share a path.
        List<Object> _factors = new ArrayList<>(6);
        _factors.addAll(assistValues);
        _factors.add(currencyId);
        _factors.add(measureUnitId);
        // A cache hit returns a shared instance. Callers must not change its assistValues list,
        // because the key holds the caller's list directly.
        TreeGroupKey value = _keyCache.retrieval(_factors.toArray());
        if (null != value) {
            return value;
        }
        // The key keeps a reference to the caller's assistValues, not a copy.
        TreeGroupKey treeGroupKey = new TreeGroupKey(assistValues, currencyId, measureUnitId);
        ((MultiIndexTreeCache<TreeGroupKey>) ThreadCache.get(_CACHE_KEY)).addData(treeGroupKey, _factors.toArray());
        return treeGroupKey;
    }

    /**
     * 重写相等比较
     * <p>
     * 比较 assistValues、measureUnitId 及 currencyId。
     * </p>
     *
     * @param o 待比较的对象
     * @return 等则为 true
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        TreeGroupKey groupKey = (TreeGroupKey) o;
        // Equality and hashing follow the list's contents, so changing the list after the key is
        // placed in a hash structure breaks lookups.
        return assistValues.equals(groupKey.assistValues)
                && Objects.equals(measureUnitId, groupKey.measureUnitId)
                && Objects.equals(currencyId, groupKey.currencyId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(assistValues, measureUnitId, currencyId);
    }

    public List<Object> getAssistValues() {
        return assistValues;
    }

    public Long getMeasureUnitId() {
        return measureUnitId;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    /**
     * 清空缓存
     */
    public static void clearAll() {
        ((MultiIndexTreeCache<TreeGroupKey>) ThreadCache.get(_CACHE_KEY)).clearAll();
    }
}
