/*
 * Identifies a balance total by org, account, measure unit, currency and assist values, with
 * equality based on those five values. retrievalFromCacheOrBuild returns one shared instance per
 * combination from a MultiIndexTreeCache held in ThreadCache. On a miss it also attaches a
 * TreeGroupKey built from the assist values, currency and unit. buildObjectKey renders the key as
 * text through the replaceable concatKeyFacts function, and clearAll empties the cache.
 */
package kd.fi.gl.report.assistbalance.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.Tuple;
import kd.fi.gl.report.assistbalance.AssistBalanceContext;
import kd.fi.gl.util.MultiIndexTreeCache;

/**
 * 辅助余额表汇总key
 */
public class AssistBalanceKey implements Serializable, Cloneable {

    private static final String _CACHE_KEY="fi.gl.assistbalance.assistbalancekey.cache";

    // 构造次数计数
    public static int INIT_COUNT=0;

    /**
     * 组织
     */
    protected final Long orgId;
    /**
     * 会计科目
     */
    protected final long accountId;

    /**
     * 用于构建 objectKey
     */
    protected final Long measureUnitId;
    /**
     * Not final and not part of equals or hashCode, so setting it does not change how the key is
     * found.
     */
    protected String measureUnitName;
    protected final Long currencyId;

    /**
     * 辅助项值
     */
    protected final List<Object> assistValues;

    /**
     * Set only by retrievalFromCacheOrBuild; a key made with the public constructor returns null
     * from getTreeGroupKey.
     */
    private TreeGroupKey treeGroupKey;

    public AssistBalanceKey(long orgId, long accountId, Long measureUnitId, Long currencyId, List<Object> assistValues) {
        // Raised on every construction, including those made on a cache miss; calls that hit the
        // cache leave it unchanged.
        INIT_COUNT++;
        this.orgId = orgId;
        this.accountId = accountId;
        this.assistValues = assistValues;
        this.measureUnitId = measureUnitId;
        this.currencyId = currencyId;
    }

    /**
     * The attached TreeGroupKey ignores org and account, so keys that differ only in those two
     * values are built from the same group inputs.
     */
    public static AssistBalanceKey retrievalFromCacheOrBuild(long orgId, long accountId, Long measureUnitId, Long currencyId, List<Object> assistValues){
        MultiIndexTreeCache<AssistBalanceKey> _keyCache = (MultiIndexTreeCache<AssistBalanceKey>) ThreadCache.get(_CACHE_KEY,
                () -> new MultiIndexTreeCache<>("AssistBalanceKey", 200000));
        // The lookup path is the assist values, then account, then org, then currency and measure
        // unit, each in its own place even when null, so a call with only a currency and a call
        // with only a unit that has the same id never share one cached key.
        List<Object> _factors = new ArrayList<>(6);
        _factors.addAll(assistValues);
        _factors.add(accountId);
        _factors.add(orgId);
        _factors.add(currencyId);
        _factors.add(measureUnitId);
        AssistBalanceKey value = _keyCache.retrieval(_factors.toArray());
        if(null != value){
            return value;
        }

        // 没有数据，构建一个新的数据
        AssistBalanceKey balanceKey = new AssistBalanceKey(orgId, accountId, measureUnitId, currencyId, assistValues);
        balanceKey.treeGroupKey = TreeGroupKey.retrievalFromCacheOrBuild(assistValues, currencyId, measureUnitId);
        // 加入缓存
        ((MultiIndexTreeCache<AssistBalanceKey>)ThreadCache.get(_CACHE_KEY)).addData(balanceKey, _factors.toArray());

        return balanceKey;


    }




    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        AssistBalanceKey that = (AssistBalanceKey) o;

        // orgId is boxed from the constructor's primitive long, so it is never null here.
        // assistValues are compared by List.equals, so their order matters.
        return assistValues.equals(that.assistValues) && accountId == that.accountId && orgId.equals(that.orgId) &&
                Objects.equals(measureUnitId, that.measureUnitId) &&
                Objects.equals(currencyId, that.currencyId);


    }

    @Override
    public int hashCode() {
        return Objects.hash(orgId, accountId, measureUnitId, currencyId, assistValues);
    }

    @Override
    public String toString() {
        return "AssistBalanceKey{" +
                "orgId=" + orgId +
                ", accountId=" + accountId +
                ", measureUnitId=" + measureUnitId +
                ", currencyId=" + currencyId +
                ", assistValues=" + assistValues +
                '}';
    }

    /**
     * Unlike the cache path, this leaves out a null unit or currency. For account text A, currency
     * 7, no unit and assist values [1, 2], the result is accnum:A_currency:7_assist:[1, 2], where
     * A is the string form of the account VO from AssistBalanceContext.
     */
    protected String buildObjectKey() {
        List<Tuple<String, Object>> keyFactors = new ArrayList<>(6);
        keyFactors.add(Tuple.create("accnum", AssistBalanceContext.get().getAccountIndex().getAccountVO(accountId)));
        if (null != measureUnitId) {
            keyFactors.add(Tuple.create("measureunit", measureUnitId));
        }
        if (null != currencyId) {
            keyFactors.add(Tuple.create("currency", currencyId));
        }
        keyFactors.add(Tuple.create("assist", assistValues));
        return concatKeyFacts.apply(keyFactors);
    }

    public TreeGroupKey getTreeGroupKey() {
        return treeGroupKey;
    }

    public Long getOrgId() {
        return orgId;
    }

    public String getMeasureUnitName() {
        return measureUnitName;
    }

    public void setMeasureUnitName(String measureUnitName) {
        this.measureUnitName = measureUnitName;
    }

    public long getAccountId() {
        return accountId;
    }

    public Long getMeasureUnitId() {
        return measureUnitId;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public List<Object> getAssistValues() {
        return assistValues;
    }

    /**
     * Public and volatile, so another joiner can be swapped in and other threads will see it.
     * Factors are joined as name:value with "_" between them; an empty list gives an empty string.
     */
    public static volatile Function<List<Tuple<String, Object>>, String> concatKeyFacts = _list -> {
        StringBuilder sb = new StringBuilder();
        for(int i=0;i<_list.size();i++){
            Tuple<String, Object> factor = _list.get(i);
            if(i>0){
                sb.append("_");
            }
            sb.append(factor.item1).append(":").append(factor.item2);
        }
        return sb.toString();
    };


    /**
     * Empties the cache entry named by _CACHE_KEY, which holds every key built through
     * retrievalFromCacheOrBuild.
     */
    public static void clearAll(){
        ((MultiIndexTreeCache<AssistBalanceKey>) ThreadCache.get(_CACHE_KEY)).clearAll();
    }
}
