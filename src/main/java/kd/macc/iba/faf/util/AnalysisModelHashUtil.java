/*
 * The dimension hash of analysis model rows: one text per combination of dimension values (the
 * MD5 of the values in the given dimension order), kept in the tables' dimhash column, which
 * models made before that column existed lack.
 */
package kd.macc.iba.faf.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.metadata.dao.MetadataDao;

public class AnalysisModelHashUtil {

    /** Whether the model table of this entity number has the dimhash column. */
    public static boolean isModelContainsDimHash(String entityNumber) {
        return MetadataDao.checkNumber(entityNumber)
                && EntityMetadataCache.getDataEntityType(entityNumber).getProperty("dimhash") != null;
    }

    public static String calculateDimHash(RowMeta rowMeta, RowX row, List<String> dimensionNumbers) {
        StringBuilder values = new StringBuilder();
        for (String number : dimensionNumbers) {
            Object value = row.get(rowMeta.getFieldIndex(number));
            values.append(value == null ? "" : value.toString()).append('\u0001');
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(values.toString().getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
