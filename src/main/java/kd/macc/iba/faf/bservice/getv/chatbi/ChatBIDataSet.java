/*
 * Adapts a ChatBI SQL reply into an algo dataset whose rows are produced lazily. The constructor
 * derives a typed field per returned column and keeps an iterator over the raw rows. Each row is
 * then converted column by column through its field's data type. With no reply the schema is built
 * from the requested dimensions and metrics and the dataset yields no rows.
 */
package kd.macc.iba.faf.bservice.getv.chatbi;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.dataset.InnerRowIterator;
import kd.bos.algo.dataset.RowFactory;
import kd.bos.algo.env.Environment;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.macc.iba.faf.bservice.getv.GetVDimensionSync;
import kd.macc.iba.faf.common.FAFUtils;

public class ChatBIDataSet extends AbstractDataSet {

    private final List<Field> fields;
    protected int rowCount = -1;
    /**
     * Stays null when there was no reply, and is cleared on close; both cases read as end of data.
     */
    private Iterator<List<Object>> iterator;

    public ChatBIDataSet(List<ChatBIGetVDimensionSync> getVDimensions, Set<String> indexList, Map<String, List<Object>> dataset) {
        super("ChatBIDataSet", (Environment) (Object) Algo.create("faf.chatbi.dataset"));
        this.fields = new ArrayList<>();
        // Indexed by source column name so returned column codes can be matched; if two dimensions
        // share a name the first one is kept.
        Map<String, ChatBIGetVDimensionSync> dimensionSyncMap = getVDimensions.stream().collect(Collectors.toMap(GetVDimensionSync::getSourceDimensionNumber, o -> o, (o, o2) -> o));
        // 无查询结果时，根据维度和度量自动生成field
        if (dataset != null) {
            // Column order in the reply sets field order, so field i always matches value i of
            // each row.
            List<Object> sourceFields = dataset.get("fields");
            for (Object sourceField : sourceFields) {
                Map<String, Object> map = FAFUtils.cast(sourceField);
                String fieldCode = String.valueOf(map.get("fieldCode"));
                ChatBIGetVDimensionSync getVDimension = dimensionSyncMap.get(fieldCode);
                if (getVDimension != null) {
                    // 为维度创建field
                    this.fields.add(getVDimension.createLinkField());
                } else {
                    // 度量字段为BigDecimal，其余字段为String
                    if (indexList.contains(fieldCode)) {
                        this.fields.add(new Field(fieldCode, DataType.BigDecimalType));
                    } else {
                        this.fields.add(new Field(fieldCode, DataType.StringType));
                    }
                }
            }
            List<List<Object>> rows = FAFUtils.cast(dataset.get("rows"));
            iterator = rows.iterator();
        } else {
            // Dimension fields come first, then one BigDecimal field per metric, so the schema
            // still carries every grouped and summed column when nothing came back.
            for (ChatBIGetVDimensionSync getVDimension : getVDimensions) {
                this.fields.add(getVDimension.createLinkField());
            }
            for (String index : indexList) {
                this.fields.add(new Field(index, DataType.BigDecimalType));
            }
        }
        this.rowMeta = new RowMeta(this.fields.toArray(new Field[0]));
    }

    @Override
    protected InnerRowIterator createIterator() {
        return new InnerRowIterator() {

            @Override
            public boolean _hasNext() {
                if (iterator == null) {
                    return false;
                }
                return iterator.hasNext();
            }

            @Override
            public Row _next() {
                List<Object> row = iterator.next();
                Object[] object = new Object[row.size()];
                // i advances only after a successful conversion; any failure leaves the loop by
                // throwing, so no slot is left unset.
                for (int i = 0; i < row.size(); ) {
                    Field field = fields.get(i);
                    try {
                        object[i] = field.getDataType().convertValue(row.get(i));
                        i++;
                    } catch (Exception e) {
                        // Conversion errors are rethrown as a business exception under the
                        // "faf.exception" code carrying the original message.
                        throw new KDBizException(e, new ErrorCode("faf.exception", e.getMessage()));
                    }
                }
                return RowFactory.createRow(rowMeta, object);
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }

    @Override
    protected RowMeta createTargetRowMeta() {
        return rowMeta;
    }

    @Override
    public void realClose() {
        this.iterator = null;
    }
}
