/*
 * Builds every query up front in the constructor, one per organization and period pair, and then
 * hands them out in order. All of them share one selector set derived from the sync fields.
 */
package kd.macc.iba.faf.datasync;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

import kd.macc.iba.faf.datasync.param.BalanceQueryParam;

/**
 * 总账余额查询参数：每个组织、期间一个查询；查询字段为取数所需的余额字段（不含 id、期间及科目的属性）
 */
public class FAFGlBalanceParamIterator implements Iterator<BalanceQueryParam> {

    private final List<BalanceQueryParam> params = new ArrayList<>();

    private final Set<String> selectorSet = new LinkedHashSet<>();

    private int pos = 0;

    public FAFGlBalanceParamIterator(Set<Long> orgIds, Set<Long> periodIds, long accountTableId, Long bookTypeId, FAFDataSyncDTO syncDTO) {
        for (String field : syncDTO.getSelectFieldSet()) {
            String name = field.trim();
            // Keeps only plain field names: "endlocal" stays, while "account.number", "sum(x) y",
            // "id" and "period" are dropped.
            if (!name.isEmpty() && !"id".equals(name) && !"period".equals(name) && !name.contains(".") && !name.contains(" ")) {
                selectorSet.add(name);
            }
        }
        // Organization-major order: 2 orgs × 3 periods give 6 params with all periods of the first
        // org first; an empty org or period set gives none.
        for (Long org : orgIds) {
            for (Long period : periodIds) {
                BalanceQueryParam param = new BalanceQueryParam();
                param.setOrgId(org);
                param.setPeriodId(period);
                param.setAccountTableId(accountTableId);
                param.setBookTypeId(bookTypeId);
                // The same selector set object is passed to every param.
                param.setSelectors(selectorSet);
                params.add(param);
            }
        }
    }

    public Set<String> getSelectorSet() {
        return selectorSet;
    }

    @Override
    public boolean hasNext() {
        return pos < params.size();
    }

    @Override
    public BalanceQueryParam next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        // Advances the cursor; remove is not overridden, so Iterator's default throws
        // UnsupportedOperationException.
        return params.get(pos++);
    }
}
