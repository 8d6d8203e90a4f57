/*
 * Lists the current user's stored reports, newest first, as DTOs with fresh download links. Each
 * iba_reportrecords row's stored file is copied again into the temporary cache through
 * FileServiceHelper. The returned URL is then joined to the shared URL prefix.
 */
package kd.macc.iba.report;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.iba.entity.IndexRptHistoryDto;

public class IndexRptHistoryHelper {
    private static final Log log = LogFactory.getLog(IndexRptHistoryHelper.class);

    public static List<IndexRptHistoryDto> queryRptHistory(){
        log.info("begin to query rpt history.");
        List<IndexRptHistoryDto> result = new ArrayList<>();
        QFilter[] qFilters = new QFilter[]{
                new QFilter("creator", "=", RequestContext.get().getCurrUserId())
        };
        String selectField = "id, name, createtime, filepath, fileext";
        String orderBy = "createtime desc";
        try {
            String prefix = FileServiceHelper.getUrlPrefix();
            try (DataSet ds =
                    QueryServiceHelper.queryDataSet(
                            "IBA.IndexRptHistoryHelper.queryRptHistory",
                            "iba_reportrecords",
                            selectField,
                            qFilters,
                            orderBy,
                            100
                    )) {
                while (ds.hasNext()) {
                    Row next = ds.next();
                    Long id = next.getLong("id");
                    String name = next.getString("name");
                    String createTime = next.getString("createtime");
                    String path = next.getString("filepath");
                    String ext = next.getString("fileext");
                    // 下载文件
                    if (StringUtils.isNotEmpty(path)) {
                        // Each listed report costs one file download and one temporary cache write
                        // per call, and its link expires after 1800 seconds.
                        String url = FileServiceHelper.downloadFileByPath(path, name, ext);
                        if (StringUtils.isNotEmpty(url)) {
                            IndexRptHistoryDto dto = new IndexRptHistoryDto();
                            dto.setId(id.toString());
                            dto.setName(name);
                            dto.setCreateTime(createTime);
                            dto.setUrl(prefix + url);
                            result.add(dto);
                        } else {
                            log.error("url is empty, name is " + name);
                        }
                    } else {
                        log.error("path is empty, name is " + name);
                    }
                }
            }
        }catch (Exception e){
            // Any exception stops the loop, but entries added before it are still returned, so
            // callers never get null.
            log.error("fail to query rpt history: " + e);
        }
        log.info("queryRptHistory result:" + JSONObject.toJSONString(result));
        return result;
    }
}
